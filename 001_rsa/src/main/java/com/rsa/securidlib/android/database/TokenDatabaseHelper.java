/*
 * Creates and upgrades the SQLite database that holds token records and device-bound key blobs.
 * onCreate builds the current tokens and datas tables. onUpgrade runs three separate transactions:
 * it reshapes datas and re-wraps its key blobs through migrateData, rebuilds tokens by
 * copy-and-rename, then loads keys for old versions. rebuildTokensTable finishes by calling
 * reencryptTokens, which decrypts each stored seed, re-encrypts it and stores a fresh HMAC-SHA256
 * hash from buildTokenHash. Key work goes through the cryptoStore field: onCreate, onUpgrade's key
 * step and migrateData skip it when that field is null, but reencryptTokens and buildTokenHash
 * call it without a check.
 */
package com.rsa.securidlib.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rsa.securidlib.android.crypto.HmacSha256;
import com.rsa.securidlib.crypto.provider.CryptoProvider;
import com.rsa.securidlib.crypto2.ProtectedBytes;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeserializationException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SerializationException;
import com.rsa.securidlib.tokenstorage.TokenEntry;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.util.Arrays;
import java.util.Vector;

/**
 * Process-wide singleton helper: onCreate or onUpgrade runs when the database is first opened,
 * depending on the stored schema version.
 */
public class TokenDatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = TokenDatabaseHelper.class.getName();

	/**
	 * Created lazily by getInstance and then reused for every later caller.
	 */
	private static TokenDatabaseHelper instance = null;

	/**
	 * Kept so onCreate and onUpgrade can reach SettingsStore and pass it to loadKeys.
	 */
	Context context;
	/**
	 * Null at construction; every key read, write, encrypt and decrypt in this class goes through
	 * it, so it must be assigned before any table with tokens is upgraded.
	 */
	DeviceKeyStore cryptoStore = null;

	private TokenDatabaseHelper(Context context) {
		// Schema version 6: a database stored at a lower version is passed to onUpgrade with that
		// number as oldVersion.
		super(context, "securidDB", null, 6);
		this.context = context;
	}

	/**
	 * Gets the shared instance of the TokenDatabaseHelper.
	 *
	 * @param context The Android context
	 * @return TokenDatabaseHelper object
	 */
	public static TokenDatabaseHelper getInstance(Context context) {
		// Only the first caller's context is kept; contexts passed on later calls are ignored.
		if (null == instance) {
			instance = new TokenDatabaseHelper(context);
		}

		return instance;
	}

	@Override
	public void onCreate(final SQLiteDatabase aDatabase) {
		// A fresh database gets "PBKDF", the same value onUpgrade picks for databases at version 5
		// or later.
		SettingsStore.getInstance(context).setBiometricKeyAlg("PBKDF");
		final StringBuilder tokensTableSql = new StringBuilder();
		// Final tokens schema, with column types taken from DataColumn; unlike the rebuild schemas
		// it has no default clauses, so every insert must supply every column.
		tokensTableSql.append("create table tokens (")
				.append(DataColumn.SERIAL_NUMBER.columnName).append(" ")
				.append(DataColumn.SERIAL_NUMBER.sqlType).append(" primary key not null,")
				.append(DataColumn.NICKNAME.columnName).append(" ")
				.append(DataColumn.NICKNAME.sqlType).append(" not null,")
				.append(DataColumn.EXPIRATION_DATE.columnName).append(" ")
				.append(DataColumn.EXPIRATION_DATE.sqlType).append(" not null,")
				.append(DataColumn.PIN_TYPE.columnName).append(" ")
				.append(DataColumn.PIN_TYPE.sqlType).append(" not null,")
				.append(DataColumn.PRN_PERIOD.columnName).append(" ")
				.append(DataColumn.PRN_PERIOD.sqlType).append(" not null,")
				.append(DataColumn.PRN_LENGTH.columnName).append(" ")
				.append(DataColumn.PRN_LENGTH.sqlType).append(" not null,")
				.append(DataColumn.ROOT_SEED.columnName).append(" ")
				.append(DataColumn.ROOT_SEED.sqlType).append(" not null,")
				.append(DataColumn.OTP_MODE.columnName).append(" ")
				.append(DataColumn.OTP_MODE.sqlType).append(" not null,")
				.append(DataColumn.DEVICE_BINDING_DATA.columnName).append(" ")
				.append(DataColumn.DEVICE_BINDING_DATA.sqlType).append(" not null,")
				.append(DataColumn.ALGORITHM.columnName).append(" ").append(DataColumn.ALGORITHM.sqlType).append(" not null,")
				.append(DataColumn.BIRTH_DATE.columnName).append(" ").append(DataColumn.BIRTH_DATE.sqlType).append(" not null,")
				.append(DataColumn.MAX_TXCOUNT.columnName).append(" ").append(DataColumn.MAX_TXCOUNT.sqlType).append(" not null,")
				.append(DataColumn.SIGNATURE_COUNT.columnName).append(" ").append(DataColumn.SIGNATURE_COUNT.sqlType).append(" not null,")
				.append(DataColumn.LAST_TX_TIME.columnName).append(" ").append(DataColumn.LAST_TX_TIME.sqlType).append(" not null,")
				.append(DataColumn.DEVICE_COMPLIANCE.columnName).append(" ").append(DataColumn.DEVICE_COMPLIANCE.sqlType).append(" not null,")
				.append(DataColumn.DISABLED.columnName).append(" ").append(DataColumn.DISABLED.sqlType).append(" not null,")
				.append(DataColumn.TOKEN_HASH.columnName).append(" ")
				.append(DataColumn.TOKEN_HASH.sqlType).append(" not null);");
		// Four nullable blob columns, the same layout migrateData produces for upgraded databases.
		final String datasSQL = "create table datas (KEYVALUEIMEI blob  null,KEYVALUEMAC blob  null,KEYVALUEALTIMEI blob  null,KEYVALUEHWSN blob  null);";

		aDatabase.execSQL(tokensTableSql.toString());
		aDatabase.execSQL(datasSQL);

		// Keys are set up only after both tables exist and on the same handle; a
		// DeviceIDInaccessibleException is swallowed, so creation still succeeds without keys.
		if (null != cryptoStore) {
			try {
				cryptoStore.initKeys(aDatabase);
			} catch (DeviceIDInaccessibleException e) {
			}
		}

	}


	@Override
	public void onUpgrade(final SQLiteDatabase aDatabase, final int oldVersion,
						  final int newVersion) {

		// Databases from versions 1 to 4 keep "AES128"; version 5 gets "PBKDF".
		if (oldVersion < 5)
			SettingsStore.getInstance(context).setBiometricKeyAlg("AES128");
		else
			SettingsStore.getInstance(context).setBiometricKeyAlg("PBKDF");

		/* datas table transaction */
		aDatabase.beginTransaction();
		// Each block catches its own exceptions, so on failure setTransactionSuccessful is skipped
		// and endTransaction rolls back just that block, while the following blocks still run.
		try {

			switch (oldVersion) {

				// In version 1 datas held one DATAVALUE column; it becomes the IMEI column with
				// MAC and ALTIMEI null, and migrateData then adds HWSN. A version 1 row (X)
				// becomes (X, null, null), then (X, null, null, null).
				case 1:
					aDatabase.execSQL("create temporary table datas_temp(KEYVALUEIMEI blob null, KEYVALUEMAC blob null, KEYVALUEALTIMEI blob null);");
					aDatabase.execSQL("insert into datas_temp select DATAVALUE,null,null from datas;");
					aDatabase.execSQL("drop table datas;");
					aDatabase.execSQL("create table datas(KEYVALUEIMEI blob null, KEYVALUEMAC blob null, KEYVALUEALTIMEI blob null);");
					aDatabase.execSQL("insert into datas select KEYVALUEIMEI,KEYVALUEMAC,KEYVALUEALTIMEI from datas_temp;");
					aDatabase.execSQL("drop table datas_temp;");
					migrateData(aDatabase);
					break;

				// Versions 2 and 3 already have the three columns, so only the HWSN column is
				// added; versions 4 and 5 leave datas unchanged.
				case 2:
				case 3:
					migrateData(aDatabase);
					break;

				default:
					break;
			}

			/* if we got this far it all worked */
			aDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			/* something went wrong, nothing we can do */
		}
		// Reached even after a caught exception, because nothing in the catch rethrows.
		aDatabase.endTransaction();

		/* tokens table transaction */
		aDatabase.beginTransaction();
		try {

			// The full rebuild copies ALGORITHM through LAST_TX_TIME from the old table, so
			// versions 1 and 2, which lack those columns, first go through the legacy rebuild that
			// adds them with defaults.
			switch (oldVersion) {
				case 1:

					rebuildTokensTableLegacy(aDatabase);
					rebuildTokensTable(aDatabase);
					break;

				case 2:

					rebuildTokensTableLegacy(aDatabase);
					rebuildTokensTable(aDatabase);
					break;

				case 3:

					// Version 3 tables are taken to already hold the five columns the legacy
					// rebuild adds, so only the full rebuild runs.
					rebuildTokensTable(aDatabase);
					break;

				case 4:
				case 5:

					rebuildTokensTable(aDatabase);
					break;

				default:
					break;
			}

			/* if we got this far it all worked */
			aDatabase.setTransactionSuccessful();

		} catch (Exception e){
			/* something went wrong, nothing we can do */
		}
		aDatabase.endTransaction();

		/* device keys transaction, only for versions up to 4 */
		aDatabase.beginTransaction();
		try {

			// Loads keys only for databases from version 4 or earlier; a device-ID failure is
			// swallowed, so the transaction still commits.
			if (oldVersion <= 4) {
				if (null != cryptoStore) {
					try {
						cryptoStore.loadKeys(context, aDatabase);
					} catch (DeviceIDInaccessibleException e) {
					}
				}

			}

			/* if we got this far it all worked */
			aDatabase.setTransactionSuccessful();
		} catch (Exception e){
			/* something went wrong, nothing we can do */
		}
		aDatabase.endTransaction();
	}

	/**
	 * Adds the HWSN column to datas, then re-wraps the stored key blobs so that only the IMEI and
	 * HWSN slots stay filled.
	 */
	private void migrateData(SQLiteDatabase aDatabase) {
		// Copies through a temporary table: datas is dropped and created again with the fourth
		// column, and the rows are copied back with HWSN null.
		aDatabase.execSQL("create temporary table datas_temp(KEYVALUEIMEI blob null, KEYVALUEMAC blob null, KEYVALUEALTIMEI blob null, KEYVALUEHWSN blob null);");
		aDatabase.execSQL("insert into datas_temp select KEYVALUEIMEI,KEYVALUEMAC,KEYVALUEALTIMEI,null from datas;");
		aDatabase.execSQL("drop table datas;");
		aDatabase.execSQL("create table datas(KEYVALUEIMEI blob null, KEYVALUEMAC blob null, KEYVALUEALTIMEI blob null, KEYVALUEHWSN blob null);");
		aDatabase.execSQL("insert into datas select KEYVALUEIMEI,KEYVALUEMAC,KEYVALUEALTIMEI,KEYVALUEHWSN from datas_temp;");
		aDatabase.execSQL("drop table datas_temp;");

		// The schema change above is done in every case; only the key re-wrap depends on
		// cryptoStore.
		if (null != cryptoStore) {
			try {
				// read current key values
				byte[] imei_key = null;
				byte[] mac_key = null;
				byte[] alt_imei_key = null;
				byte[] serial_key = null;
				byte[] decryptedIuk = null;

				try {
					// Slots are read positionally: 0 IMEI, 1 MAC, 2 ALTIMEI, 3 HWSN, and written
					// back in the same order below.
					Vector<byte[]> dbKey = cryptoStore.readKeyRow(aDatabase);

					imei_key = dbKey.get(0);
					mac_key = dbKey.get(1);
					alt_imei_key = dbKey.get(2);
					serial_key = dbKey.get(3);

					// get suitable device ids
					Vector<byte[]> deviceIds = CryptoProvider.getInstance().getDeviceIds();
					// Device identifiers use the same order; the hardware serial comes from
					// getDeviceNames at index 1.
					byte[] deviceImei = deviceIds.get(0);
					byte[] deviceMac = deviceIds.get(1);
					byte[] deviceAlt = deviceIds.get(2);
					byte[] deviceHwsn = (byte[]) CryptoProvider.getInstance().getDeviceNames().get(1);

					// With no identifier at all nothing could decrypt, so the outer catch ends the
					// method and leaves the key row as it was.
					if (deviceImei == null && deviceMac == null && deviceAlt == null && deviceHwsn == null) {
						throw new DeviceIDInaccessibleException();
					}

					/* the hardware serial is tried last */
					deviceIds.add(deviceHwsn);
					// Each non-null stored blob is tried with each non-null identifier;
					// decryptedIuk keeps the last successful result. The search ends early only
					// when the IMEI identifier decrypts a blob, and that blob becomes the IMEI
					// slot. For example, if the IMEI identifier decrypts the blob in the MAC slot,
					// that blob is moved to slot 0.
					keyLoop:
					for (byte[] key : dbKey) {
						if (key == null) {
							continue;
						}

						// try to decrypt with each key and find out which key worked
						for (byte[] deviceId : deviceIds) {
							if (deviceId == null) {
								continue;
							}

							try {
								decryptedIuk = CryptoProvider.getInstance().decrypt(key, deviceId);

								if (Arrays.equals(deviceId, deviceImei)) {
									imei_key = key;
									break keyLoop;
								}
							} catch (DecryptFailException ex) {
								//key failed to decrypt, use next
							}
						}
					}

					// Fills the HWSN slot only when some decryption succeeded, the slot was empty
					// and an ALTIMEI identifier exists; the new blob is the decrypted value
					// encrypted under deviceAlt.
					if (decryptedIuk != null && serial_key == null && (null != deviceAlt)) {
						serial_key = CryptoProvider.getInstance().encrypt(decryptedIuk, deviceAlt);
						cryptoStore.settings.setBlobFlag(KeyType.HWSN, true);
					}

					// clear old key values
					cryptoStore.settings.setBlobFlag(KeyType.MAC, false);
					cryptoStore.settings.setBlobFlag(KeyType.ALT_IMEI, false);
					//write new key values
					dbKey.set(0, imei_key);
					dbKey.set(1, null);
					dbKey.set(2, null);
					dbKey.set(3, serial_key);
					// Saved before the finally block runs, so the zeroizing below happens only
					// after the new row is written.
					cryptoStore.saveKeyRow(aDatabase, dbKey);
				} catch (InvalidParameterException ex) {
				} catch (DatabaseException e) {
				} catch (EncryptFailException e) {
				} finally {
					// imei_key and serial_key may be the same arrays that were stored in dbKey, so
					// zeroizing them also clears the vector's contents.
					try {
						if(decryptedIuk != null) {
							ProtectedBytes.zeroize(decryptedIuk);
						}
						if(imei_key != null) {
							ProtectedBytes.zeroize(imei_key);
						}
						if(mac_key != null) {
							ProtectedBytes.zeroize(mac_key);
						}
						if(alt_imei_key != null) {
							ProtectedBytes.zeroize(alt_imei_key);
						}
						if(serial_key != null) {
							ProtectedBytes.zeroize(serial_key);
						}
					} catch (EncryptFailException | InvalidParameterException e) {
						// clearing stops at the first failure
					}
				}
			} catch (DeviceIDInaccessibleException e) {
			}
		}
	}

	/*
	 * This method should be used for upgrading tokens table
	 * from database versions 1 and 2.
	 */
	private static void rebuildTokensTableLegacy(SQLiteDatabase aDatabase) {

		// Exceptions are caught here, so the caller still marks its transaction successful and any
		// statements that already ran are committed.
		try {

			/* create new temporary table */

			final StringBuilder tokensTempTableSql = new StringBuilder();
			tokensTempTableSql.append("create table tokens_temp ( ")
					.append(DataColumn.SERIAL_NUMBER.columnName).append(" ")
					.append(DataColumn.SERIAL_NUMBER.sqlType).append(" primary key not null,")
					.append(DataColumn.NICKNAME.columnName).append(" ")
					.append(DataColumn.NICKNAME.sqlType).append(" not null,")
					.append(DataColumn.EXPIRATION_DATE.columnName).append(" ")
					.append(DataColumn.EXPIRATION_DATE.sqlType).append(" not null,")
					.append(DataColumn.PIN_TYPE.columnName).append(" ")
					.append(DataColumn.PIN_TYPE.sqlType).append(" not null,")
					.append(DataColumn.PRN_PERIOD.columnName).append(" ")
					.append(DataColumn.PRN_PERIOD.sqlType).append(" not null,")
					.append(DataColumn.PRN_LENGTH.columnName).append(" ")
					.append(DataColumn.PRN_LENGTH.sqlType).append(" not null,")
					.append(DataColumn.ROOT_SEED.columnName).append(" ")
					.append(DataColumn.ROOT_SEED.sqlType).append(" not null,")
					.append(DataColumn.OTP_MODE.columnName).append(" ")
					.append(DataColumn.OTP_MODE.sqlType).append(" not null,")
					.append(DataColumn.DEVICE_BINDING_DATA.columnName).append(" ")
					.append(DataColumn.DEVICE_BINDING_DATA.sqlType).append(" not null,")
					.append(DataColumn.ALGORITHM.columnName).append(" ").append(DataColumn.ALGORITHM.sqlType)
					.append(" default 1 not null,")
					.append(DataColumn.BIRTH_DATE.columnName).append(" ").append(DataColumn.BIRTH_DATE.sqlType)
					.append(" default 0 not null,")
					.append(DataColumn.MAX_TXCOUNT.columnName).append(" ").append(DataColumn.MAX_TXCOUNT.sqlType)
					.append(" default 0 not null,")
					.append(DataColumn.SIGNATURE_COUNT.columnName).append(" ").append(DataColumn.SIGNATURE_COUNT.sqlType)
					.append(" default 0 not null,")
					.append(DataColumn.LAST_TX_TIME.columnName).append(" ").append(DataColumn.LAST_TX_TIME.sqlType)
					.append(" default 0 not null,")
					.append(DataColumn.TOKEN_HASH.columnName).append(" ")
					.append(DataColumn.TOKEN_HASH.sqlType).append(" not null );");
			aDatabase.execSQL(tokensTempTableSql.toString());

			/* insert old tokens into temporary table */

			final StringBuilder tokensTempInsertSql = new StringBuilder();
			// Only the ten columns present in versions 1 and 2 are copied; the other five take
			// their defaults.
			tokensTempInsertSql.append("insert into tokens_temp ( ")
					.append(DataColumn.SERIAL_NUMBER.columnName).append(", ")
					.append(DataColumn.NICKNAME.columnName).append(", ")
					.append(DataColumn.EXPIRATION_DATE.columnName).append(", ")
					.append(DataColumn.PIN_TYPE.columnName).append(", ")
					.append(DataColumn.PRN_PERIOD.columnName).append(", ")
					.append(DataColumn.PRN_LENGTH.columnName).append(", ")
					.append(DataColumn.ROOT_SEED.columnName).append(", ")
					.append(DataColumn.OTP_MODE.columnName).append(", ")
					.append(DataColumn.DEVICE_BINDING_DATA.columnName).append(", ")
					.append(DataColumn.TOKEN_HASH.columnName).append(" ) ")
					.append(" select p." + DataColumn.SERIAL_NUMBER.columnName).append(", p.")
					.append(DataColumn.NICKNAME.columnName).append(", p.")
					.append(DataColumn.EXPIRATION_DATE.columnName).append(", p.")
					.append(DataColumn.PIN_TYPE.columnName).append(", p.")
					.append(DataColumn.PRN_PERIOD.columnName).append(", p.")
					.append(DataColumn.PRN_LENGTH.columnName).append(", p.")
					.append(DataColumn.ROOT_SEED.columnName).append(", p.")
					.append(DataColumn.OTP_MODE.columnName).append(", p.")
					.append(DataColumn.DEVICE_BINDING_DATA.columnName).append(", p.")
					.append(DataColumn.TOKEN_HASH.columnName)
					.append(" from tokens p;");
			aDatabase.execSQL(tokensTempInsertSql.toString());

			/* drop old table and rename temporary table */

			aDatabase.execSQL("drop table tokens;");
			// The rename gives tokens_temp the name the rest of the code queries.
			aDatabase.execSQL("alter table tokens_temp rename to tokens;");

		} catch (Exception e) { /* something went wrong, nothing we can do */ }

	}

	/*
	 * This method should be used for upgrading tokens table
	 * from database versions 1 to 5.
	 */
	private void rebuildTokensTable(SQLiteDatabase aDatabase) {

		// Adds DEVICE_COMPLIANCE and DISABLED with default 0, copies the other fifteen columns,
		// swaps the tables and then recomputes every token hash. Any exception, including a failed
		// hash pass, is caught here.
		try {

			/* create new temporary table */

			final StringBuilder tokensSQL = new StringBuilder();
			tokensSQL.append("create table tokens_temp ( ")
					.append(DataColumn.SERIAL_NUMBER.columnName).append(" ")
					.append(DataColumn.SERIAL_NUMBER.sqlType).append(" primary key not null,")
					.append(DataColumn.NICKNAME.columnName).append(" ")
					.append(DataColumn.NICKNAME.sqlType).append(" not null,")
					.append(DataColumn.EXPIRATION_DATE.columnName).append(" ")
					.append(DataColumn.EXPIRATION_DATE.sqlType).append(" not null,")
					.append(DataColumn.PIN_TYPE.columnName).append(" ")
					.append(DataColumn.PIN_TYPE.sqlType).append(" not null,")
					.append(DataColumn.PRN_PERIOD.columnName).append(" ")
					.append(DataColumn.PRN_PERIOD.sqlType).append(" not null,")
					.append(DataColumn.PRN_LENGTH.columnName).append(" ")
					.append(DataColumn.PRN_LENGTH.sqlType).append(" not null,")
					.append(DataColumn.ROOT_SEED.columnName).append(" ")
					.append(DataColumn.ROOT_SEED.sqlType).append(" not null,")
					.append(DataColumn.OTP_MODE.columnName).append(" ")
					.append(DataColumn.OTP_MODE.sqlType).append(" not null,")
					.append(DataColumn.DEVICE_BINDING_DATA.columnName).append(" ")
					.append(DataColumn.DEVICE_BINDING_DATA.sqlType).append(" not null,")
					.append(DataColumn.ALGORITHM.columnName).append(" ").append(DataColumn.ALGORITHM.sqlType)
					.append(" default 1 not null,")
					.append(DataColumn.BIRTH_DATE.columnName).append(" ").append(DataColumn.BIRTH_DATE.sqlType)
					.append(" default 0 not null,")
					.append(DataColumn.MAX_TXCOUNT.columnName).append(" ").append(DataColumn.MAX_TXCOUNT.sqlType)
					.append(" default 0 not null,")
					.append(DataColumn.SIGNATURE_COUNT.columnName).append(" ").append(DataColumn.SIGNATURE_COUNT.sqlType)
					.append(" default 0 not null,")
					.append(DataColumn.LAST_TX_TIME.columnName).append(" ").append(DataColumn.LAST_TX_TIME.sqlType)
					.append(" default 0 not null,")
					.append(DataColumn.DEVICE_COMPLIANCE.columnName).append(" ").append(DataColumn.DEVICE_COMPLIANCE.sqlType)
					.append(" default 0 not null,")
					.append(DataColumn.DISABLED.columnName).append(" ").append(DataColumn.DISABLED.sqlType)
					.append(" default 0 not null,")
					.append(DataColumn.TOKEN_HASH.columnName).append(" ")
					.append(DataColumn.TOKEN_HASH.sqlType).append(" not null );");
			aDatabase.execSQL(tokensSQL.toString());

			/* insert old tokens into temporary table */

			final StringBuilder tokensTempInsertSql = new StringBuilder();
			// Fifteen columns are copied, so the old table must already have ALGORITHM through
			// LAST_TX_TIME; DEVICE_COMPLIANCE and DISABLED keep their defaults.
			tokensTempInsertSql.append("insert into tokens_temp ( ")
					.append(DataColumn.SERIAL_NUMBER.columnName).append(", ")
					.append(DataColumn.NICKNAME.columnName).append(", ")
					.append(DataColumn.EXPIRATION_DATE.columnName).append(", ")
					.append(DataColumn.PIN_TYPE.columnName).append(", ")
					.append(DataColumn.PRN_PERIOD.columnName).append(", ")
					.append(DataColumn.PRN_LENGTH.columnName).append(", ")
					.append(DataColumn.ROOT_SEED.columnName).append(", ")
					.append(DataColumn.OTP_MODE.columnName).append(", ")
					.append(DataColumn.DEVICE_BINDING_DATA.columnName).append(", ")
					.append(DataColumn.ALGORITHM.columnName).append(", ")
					.append(DataColumn.BIRTH_DATE.columnName).append(", ")
					.append(DataColumn.MAX_TXCOUNT.columnName).append(", ")
					.append(DataColumn.SIGNATURE_COUNT.columnName).append(", ")
					.append(DataColumn.LAST_TX_TIME.columnName).append(", ")
					.append(DataColumn.TOKEN_HASH.columnName).append(" ) ")
					.append(" select p." + DataColumn.SERIAL_NUMBER.columnName).append(", p.")
					.append(DataColumn.NICKNAME.columnName).append(", p.")
					.append(DataColumn.EXPIRATION_DATE.columnName).append(", p.")
					.append(DataColumn.PIN_TYPE.columnName).append(", p.")
					.append(DataColumn.PRN_PERIOD.columnName).append(", p.")
					.append(DataColumn.PRN_LENGTH.columnName).append(", p.")
					.append(DataColumn.ROOT_SEED.columnName).append(", p.")
					.append(DataColumn.OTP_MODE.columnName).append(", p.")
					.append(DataColumn.DEVICE_BINDING_DATA.columnName).append(", p.")
					.append(DataColumn.ALGORITHM.columnName).append(", p.")
					.append(DataColumn.BIRTH_DATE.columnName).append(", p.")
					.append(DataColumn.MAX_TXCOUNT.columnName).append(", p.")
					.append(DataColumn.SIGNATURE_COUNT.columnName).append(", p.")
					.append(DataColumn.LAST_TX_TIME.columnName).append(", p.")
					.append(DataColumn.TOKEN_HASH.columnName)
					.append(" from tokens p;");
			aDatabase.execSQL(tokensTempInsertSql.toString());

			/* drop old table and rename temporary table */

			aDatabase.execSQL("drop table tokens;");
			// The hashes are recomputed only after the swap, so they are written into the rebuilt
			// table.
			aDatabase.execSQL("alter table tokens_temp rename to tokens;");

			/* recompute the token hashes */

			reencryptTokens(aDatabase);

		} catch (Exception e) { /* something went wrong, nothing we can do */ }

	}

	/**
	 * For each token row, decrypts the seed with the resolved key, builds a TokenEntry,
	 * re-encrypts the seed and stores a new TOKEN_HASH; ROOT_SEED itself is not rewritten. It
	 * stops at the first row that fails.
	 */
	private void reencryptTokens(SQLiteDatabase aDatabase) throws DatabaseException,
			InvalidParameterException, EncryptFailException, DecryptFailException,
			CryptoInitializationException, DeviceIDInaccessibleException {

		Cursor cursor = null;
		try {
			if (null == aDatabase) {
				throw new DatabaseException();
			}

			// All columns are read by DataColumn.index, so the rebuilt table's column order must
			// match those indexes.
			cursor = aDatabase.query("tokens", null, null, null,
					null, null, null);

			if (null == cursor) {
				throw new DatabaseException();
			}

			// An empty table returns at once with no exception and no updates.
			if (cursor.getCount() > 0) {

				cursor.moveToFirst();

				// Reset for each row, so after the loop it shows only whether the last row
				// attempted succeeded. With three tokens where the second fails, the loop breaks
				// with false and a DatabaseException follows, while the first token's new hash is
				// already stored.
				boolean isOperationCompleted = false;

				while (true) {

					isOperationCompleted = false;

					try {
						TokenEntry tokenEntry = null;

						if (null == cursor) {

							throw new InvalidParameterException();

						} else { // query was successful

							// A cursor outside the result rows is treated as an invalid parameter,
							// which the catch below turns into a stop.
							if (0 == cursor.getCount() || cursor.isBeforeFirst() || cursor.isAfterLast()) {

								throw new InvalidParameterException();

							} else {

								// This data will construct the TokenEntry.

								String nickname = null;                   // metadata nickname field
								String serialNumberString = null;            // metadata serial number field
								long expirationDate = 0;                // metadata expiration date field
								int pinType = 0;                        // metadata pin type field
								int prnPeriod = 0;                      // metadata prn period field
								int prnLength = 0;                      // metadata prn length field
								int otpMode = 0;                        // metadata otp mode field
								ProtectedBytes seed = null;             // handle seed field
								String bindingData = null;              // handle binding data field
								int algorithm = -1;                     // metadata algorithm field
								int maxTxCount = 0;                      // metadata max transaction count
								int signCount = 0;      		         // metadata signature count
								long birthDate = 0;                    // metadata birth date
								long lastTxTime = 0;                    // metadata last transaction time
								byte[] encryptedIus = null;

								// Null columns leave the defaults above; algorithm stays -1 when
								// its column is null.
								if (!cursor.isNull(DataColumn.NICKNAME.index)) {
									nickname = cursor.getString(DataColumn.NICKNAME.index);
								}
								if (!cursor.isNull(DataColumn.SERIAL_NUMBER.index)) {
									serialNumberString = cursor.getString(DataColumn.SERIAL_NUMBER.index);
								}
								if (!cursor.isNull(DataColumn.EXPIRATION_DATE.index)) {
									expirationDate = cursor.getLong(DataColumn.EXPIRATION_DATE.index);
								}
								if (!cursor.isNull(DataColumn.PIN_TYPE.index)) {
									pinType = cursor.getInt(DataColumn.PIN_TYPE.index);
								}
								if (!cursor.isNull(DataColumn.PRN_PERIOD.index)) {
									prnPeriod = cursor.getInt(DataColumn.PRN_PERIOD.index);
								}
								if (!cursor.isNull(DataColumn.PRN_LENGTH.index)) {
									prnLength = cursor.getInt(DataColumn.PRN_LENGTH.index);
								}
								if (!cursor.isNull(DataColumn.ROOT_SEED.index)) {
									// Decrypted with the key that cryptoStore resolves from this
									// database and wrapped in ProtectedBytes; a failure here stops
									// the loop.
									encryptedIus = cursor.getBlob(DataColumn.ROOT_SEED.index);
									byte[] decryptedIus = CryptoProvider.getInstance().decrypt(encryptedIus, cryptoStore.resolveKey(aDatabase));
									seed = new ProtectedBytes(decryptedIus);
								}
								if (!cursor.isNull(DataColumn.OTP_MODE.index)) {
									otpMode = cursor.getInt(DataColumn.OTP_MODE.index);
								}
								if (!cursor.isNull(DataColumn.DEVICE_BINDING_DATA.index)) {
									bindingData = cursor.getString(DataColumn.DEVICE_BINDING_DATA.index);
								}
								if (!cursor.isNull(DataColumn.TOKEN_HASH.index)) {
									// the stored hash is recomputed below
									cursor.getBlob(DataColumn.TOKEN_HASH.index);
								}
								if (!cursor.isNull(DataColumn.ALGORITHM.index)) {
									algorithm = cursor.getInt(DataColumn.ALGORITHM.index);
								}
								if (!cursor.isNull(DataColumn.MAX_TXCOUNT.index)) {
									maxTxCount = cursor.getInt(DataColumn.MAX_TXCOUNT.index);
								}
								if (!cursor.isNull(DataColumn.SIGNATURE_COUNT.index)) {
									signCount = cursor.getInt(DataColumn.SIGNATURE_COUNT.index);
								}
								if (!cursor.isNull(DataColumn.BIRTH_DATE.index)) {
									birthDate = cursor.getLong(DataColumn.BIRTH_DATE.index);
								}
								if (!cursor.isNull(DataColumn.LAST_TX_TIME.index)) {
									lastTxTime = cursor.getLong(DataColumn.LAST_TX_TIME.index);
								}

								// construct a TokenEntry

								tokenEntry = new TokenEntry(seed, nickname, serialNumberString, birthDate,
										expirationDate, prnLength, prnPeriod, otpMode, pinType, bindingData,
										algorithm, maxTxCount, signCount, lastTxTime);

								ProtectedBytes.zeroize(encryptedIus);

								String where = DataColumn.SERIAL_NUMBER.columnName + "=?";

								// Re-encrypted only to feed the hash: the new ciphertext goes into
								// the HMAC but is not written to ROOT_SEED.
								byte[] unprotectedSeed = tokenEntry.handle.decrypt();
								byte[] encryptedSeed = CryptoProvider.getInstance().encrypt(unprotectedSeed, cryptoStore.resolveKey(aDatabase));

								// The plaintext seed is zeroized once it has been encrypted,
								// before the hash is built.
								ProtectedBytes.zeroize(unprotectedSeed);

								byte[] tokenHash = TokenDatabaseHelper.this.buildTokenHash(tokenEntry, encryptedSeed, aDatabase);

								ContentValues updates = new ContentValues();
								updates.put(DataColumn.TOKEN_HASH.columnName, tokenHash);
								// Matches the row by serial number, taken from the entry's
								// metadata.
								aDatabase.update("tokens", updates, where, new String[]{tokenEntry.metadata.getSerialNumber().toString()});

								isOperationCompleted = true;
							}
						}

					} catch (Exception e) {
						// something went wrong, stop at this token
						break;
					}

					// Moves to the next row after each successful one; the loop ends when
					// moveToNext returns false.
					if (cursor.moveToNext()) {
						// there are more tokens remaining
						continue;
					} else {
						// there are no more tokens remaining
						break;
					}
				}

				// A failure in any row ends the loop early with the flag still false, so the whole
				// pass is reported as a DatabaseException.
				if (!isOperationCompleted) {
					throw new DatabaseException();
				}
			}

		} catch (SQLException sqle) {
			// SQL errors from the query become DatabaseException; errors for a single row were
			// already handled by the loop's catch.
			throw new DatabaseException();
		} finally {

			// Closed on every path, including the early throws.
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}

	}

	/**
	 * HMAC-SHA256 keyed with the resolved device key, fed the serialized metadata first and then
	 * the encrypted seed; changing the order or the inputs changes every stored hash.
	 */
	private byte[] buildTokenHash(TokenEntry aTokenEntry, byte[] aEncryptedSeed,
								  SQLiteDatabase aDbHelper) throws CryptoInitializationException, InvalidParameterException,
			DecryptFailException, DeviceIDInaccessibleException, DeserializationException, DatabaseException,
			EncryptFailException {

		// A null seed is rejected before the key is resolved.
		if (null == aEncryptedSeed) {
			throw new InvalidParameterException();
		}

		HmacSha256 hashFunction;
		try {
			TokenMetadata metadata = aTokenEntry.metadata;
			hashFunction = new HmacSha256(cryptoStore.resolveKey(aDbHelper));
			hashFunction.update(metadata.serialize());       /* updates the hash with the token metadata */
		} catch (SerializationException e) {
			// A serialization failure is reported as an invalid parameter; a deserialization
			// failure is thrown again as a new DeserializationException.
			throw new InvalidParameterException();
		} catch (DeserializationException e) {
			throw new DeserializationException();
		}

		hashFunction.update(aEncryptedSeed);    /* updates the hash with the encrypted seed */
		byte[] tokenHash = hashFunction.doFinal();    /* finalizes and returns the authentication code */

		return tokenHash;
	}
}
