package com.rsa.ctkip.toolkit.client;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's Headless host in this JVM and works its screens as a user does. */
final class MidletDriver {
    static final String JAD = "MIDlet-Name: Token\nMIDlet-Vendor: Token project\nMIDlet-Version: 1.0\n"
            + "MIDlet-1: Token,/smSID.png,com.rsa.ctkip.toolkit.client.SecurID\n";
    static final File HOME;
    static {
        try {
            HOME = Files.createTempDirectory("emu").toFile();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("user.home", HOME.getPath());
        System.setProperty("microedition.profiles", "MIDP-2.0");
    }

    final SecurID midlet;

    /** Starts the MIDlet with the given JAD lines on the file record store, emptied first if fresh. */
    MidletDriver(boolean fresh, String... jadLines) throws Exception {
        if (fresh) {
            try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(HOME.toPath())) {
                files.filter(f -> f.toString().endsWith(".rs")).forEach(f -> f.toFile().delete());
            }
        }
        File jad = new File(HOME, "SecurID.jad");
        Files.writeString(jad.toPath(), JAD + String.join("\n", jadLines) + "\n");
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
                SecurID.class.getName(), "--propertiesjad", jad.getPath()});
        MIDlet m = null;
        for (int i = 0; i < 100 && (m == null || m == before); i++) {
            Thread.sleep(100);
            m = MIDletBridge.getCurrentMIDlet();
        }
        midlet = (SecurID) m;
    }

    /** Starts, waits out the splash and accepts the licence agreement of a first start. */
    static MidletDriver accepted(String... jadLines) throws Exception {
        MidletDriver d = new MidletDriver(true, jadLines);
        d.screen("License Agreement");
        d.press("Accept");
        return d;
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the screen with this title, showing this text, shows. */
    Form screen(String title, String... showing) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            Displayable d = current();
            if (d != null && title.equals(d.getTitle()) && (showing.length == 0 || text().contains(showing[0]))) return (Form) d;
            Thread.sleep(100);
        }
        fail("expected " + title + " but showed " + (current() == null ? null : current().getTitle() + ": " + text()));
        return null;
    }

    /** Waits for the alert screen, checks its message and confirms it. */
    void alert(String message) throws Exception {
        screen("Alert");
        if (!text().contains(message)) fail("alert " + text() + " lacks " + message);
        press("OK");
    }

    /** Chooses the command with this label on the current screen. */
    void press(String label) throws Exception {
        Displayable d = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d)) {
            if (label.equals(((Command) c).getLabel())) {
                ((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                Thread.sleep(300);
                return;
            }
        }
        fail("no " + label + " on " + d.getTitle());
    }

    /** Types into the field of the current screen whose label starts with this text. */
    void type(String label, String value) {
        field(label).setString(value);
    }

    TextField field(String label) {
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) {
            Item it = f.get(i);
            if (it instanceof TextField && it.getLabel() != null && it.getLabel().startsWith(label)) {
                return (TextField) it;
            }
        }
        fail("no field " + label + " on " + f.getTitle());
        return null;
    }

    /** Selects the entry with this text in the current screen's choice list. */
    void choose(String entry) {
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof ChoiceGroup) {
                ChoiceGroup c = (ChoiceGroup) f.get(i);
                for (int j = 0; j < c.size(); j++) {
                    if (c.getString(j).trim().equals(entry)) {
                        c.setSelectedIndex(j, true);
                        return;
                    }
                }
            }
        }
        fail("no choice " + entry + " on " + f.getTitle());
    }

    /** Installs a numeric token string from the Enter PIN screen, giving its password twice if asked. */
    void installNumeric(String token, String password) throws Exception {
        for (int i = 0; i < 150 && !"Install New Token".equals(current().getTitle()); i++) {
            if ("Enter PIN".equals(current().getTitle())) press("Install New Token");
            Thread.sleep(100);
        }
        if (text().contains("Install Token")) {
            choose("Numeric Input");
            press("OK");
        }
        screen("Install New Token", "1 of 17");
        for (int i = 0; i < 17; i++) type((i + 1) + " of 17", token.substring(5 * i, Math.min(81, 5 * i + 5)));
        press("OK");
        if (password.length() > 0) {
            screen("Enter Password");
            type("Enter Password", password);
            press("OK");
        }
    }

    /** Asks for a code with this PIN and returns the code shown, without its space. */
    String code(String pin) throws Exception {
        screen("Enter PIN");
        type("Enter PIN", pin);
        press("Get Tokencode");
        screen("RSA SecurID", "Your");
        String[] words = text().trim().split(" ");
        return words[words.length - 2] + words[words.length - 1];
    }

    /** The labels and texts that the current screen shows. */
    String text() {
        StringBuilder sb = new StringBuilder();
        Displayable d = current();
        if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item it = f.get(i);
                if (it.getLabel() != null) sb.append(it.getLabel()).append(' ');
                if (it instanceof StringItem && ((StringItem) it).getText() != null) sb.append(((StringItem) it).getText()).append(' ');
            }
        }
        return sb.toString();
    }

    /** Whether the MIDlet has closed itself. */
    boolean exited() throws InterruptedException {
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == midlet; i++) Thread.sleep(100);
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Stops the MIDlet's timer, as the host does when it closes the MIDlet. */
    void stop() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
