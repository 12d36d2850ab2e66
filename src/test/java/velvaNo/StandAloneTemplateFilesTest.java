/*
 * Runs the working-template menu items of a live VelvaNo the way a user does, with their warning,
 * chooser and error dialogs shown. One instance serves the whole class: it works on a temporary
 * copy of the test templates, and the tests share its palette and tooltip state. Each step has two
 * halves. menu queues a click on the event thread and returns at once, so the item can open a
 * modal dialog. Then choose or answer polls from the test thread until that dialog shows, and
 * fills it in or closes it. waitFor fails the test when a poll runs out of time.
 */
package velvaNo;

import com.baselet.control.Main;
import com.baselet.element.GridElement;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The template file items as a user meets them: under --test the template file items skip their dialogs and
 * choosers (Import does nothing at all), so this class starts VelvaNo without --test and answers the
 * "Over Write Warning", file chooser and "ERROR" dialogs from the test thread.
 */
public class StandAloneTemplateFilesTest {

	private static GraphicalInterface gI;
	private static Main main;
	private static File dir;

	@BeforeClass
	public static void start() throws Exception {
		// Holds the working copy and every file the tests write; removeFiles deletes it after the
		// last test.
		dir = Files.createTempDirectory("velvaNo-templates").toFile();
		File working = new File(dir, "defs.process.lisp");
		// The program runs on a copy, so saves and opens never touch the file in testFiles.
		Files.copy(new File("testFiles", "defs.process.lisp").toPath(), working.toPath());
		// Without --test the items open their real dialogs, which the helpers below answer.
		gI = new VelvaNo(new String[] {working.getPath(), "--eclipse"}).getGraphicalInterface();
		// The diagrams are built after the constructor returns, so the test polls until all three
		// exist.
		waitFor(() -> gI.instanceDiagram != null && gI.actionLevelDiagram != null && gI.speechActDiagram != null, 30000);
		main = gI.getMain();
	}

	@AfterClass
	public static void removeFiles() throws Exception {
		// Reverse order visits children before their folder, because File.delete cannot remove a
		// folder that still has files in it.
		Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
	}

	@Test
	public void saveCreateAndOpenWorkingTemplatesFiles() throws Exception {
		// Captured before saving so the reopened file can be compared with it entry by entry.
		Vector<String> palette = paletteTexts();
		File saved = new File(dir, "saved.lisp");
		menu("Save Working Templates To File...");
		choose(saved);
		// The save runs on the event thread, so the test polls until the tooltip names the new
		// file.
		waitFor(() -> main.getPalettePanel().getToolTipText().contains(saved.getPath()), 5000);
		String written = new String(Files.readAllBytes(saved.toPath()));
		Assert.assertTrue(written.startsWith("; Conversation templates for VelvaNo.\n"));
		// Splitting on "(defun " gives one piece per defun plus the text before the first one;
		// with three defuns, split gives four pieces.
		Assert.assertEquals(palette.size(), written.split("\\(defun ").length); // the defuns and the leading comment

		// a new file: the palette is emptied and nothing is written
		File created = new File(dir, "created.lisp");
		// Unlike Open and Import, Create shows no overwrite warning before its chooser.
		menu("Create Working Templates File..");
		choose(created);
		waitFor(() -> paletteTexts().isEmpty(), 5000);
		Assert.assertTrue(main.getPalettePanel().getToolTipText().contains(created.getPath()));
		Assert.assertFalse(created.exists());

		menu("Open Working Templates File...");
		// The chooser appears only after the warning is closed, so answer must come before choose.
		answer("Over Write Warning");
		choose(saved);
		// Equality covers both the text and the order of the entries.
		waitFor(() -> palette.equals(paletteTexts()), 5000);
		Assert.assertTrue(main.getPalettePanel().getToolTipText().contains(saved.getPath()));
	}

	@Test
	public void importRefusesTheWorkingFilesNameAMissingFileAndASecondImport() throws Exception {
		File other = new File(dir, "other");
		other.mkdir();
		// The file lives in another folder and only its name matches the working file's.
		File sameName = new File(other, workingFileName());
		Files.copy(new File("testFiles", "defs.process.lisp").toPath(), sameName.toPath());
		Assert.assertEquals("The selected file shares the same name as the current working file.\nIt will not be imported.", importFile(sameName, true));
		Assert.assertEquals("The selected file does not exist.", importFile(new File(other, "missing.lisp"), true));
		// The tooltip gains an imported-files section only after an import succeeds.
		Assert.assertFalse(main.getPalettePanel().getToolTipText().contains("Imported File(s)"));

		File imported = new File(other, "imported.lisp");
		// The same content under a new name makes the next import succeed.
		sameName.renameTo(imported);
		importFile(imported, false);
		waitFor(() -> main.getPalettePanel().getToolTipText().contains("<b><u>Imported File(s):</u></b><br>imported.lisp<br>"), 5000);
		Assert.assertEquals("A file with the name 'imported.lisp' has already been imported.", importFile(imported, true));
		// The tooltip still ends with a single listing of the name, so the refused second import
		// added nothing.
		Assert.assertTrue(main.getPalettePanel().getToolTipText().endsWith("</u></b><br>imported.lisp<br>"));
	}

	/**
	 * Imports f through the speech-act menu; returns the text of the error dialog when one is expected.
	 */
	private static String importFile(File f, boolean refused) throws Exception {
		menu("Import Template File...");
		answer("Over Write Warning");
		choose(f);
		// After an accepted import no dialog follows; the caller polls the tooltip instead.
		return refused ? answer("ERROR") : null;
	}

	private static String workingFileName() {
		String tip = main.getPalettePanel().getToolTipText();
		// "Working File:</u></b><br>" is 25 characters long, so the search starts just past that
		// label's own break. It finds the break that ends the path, and the substring keeps the
		// text up to the end of the path.
		tip = tip.substring(0, tip.indexOf("<br>", tip.indexOf("Working File:") + 25));
		return tip.substring(tip.lastIndexOf(File.separatorChar) + 1);
	}

	/**
	 * Clicks the speech-act background menu item; it runs on the event thread while the test answers its dialogs.
	 */
	private static void menu(String text) {
		// invokeLater returns at once, so the test thread is free to answer the modal dialog the
		// item opens. invokeAndWait would block until the dialog closed.
		for (Component c : gI.speechActDP.getComponentPopupMenu().getComponents())
			if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(text))
				SwingUtilities.invokeLater(() -> ((JMenuItem) c).doClick());
	}

	private static void choose(File f) throws Exception {
		// Passing null selects the showing dialog that contains a file chooser.
		JFileChooser chooser = find(dialog(null), JFileChooser.class);
		// approveSelection closes the chooser dialog and returns the file to the code that opened
		// it.
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(f);
			chooser.approveSelection();
		});
	}

	/**
	 * Presses OK on the option dialog with the title and returns the text of its labels.
	 */
	private static String answer(String title) throws Exception {
		JOptionPane pane = find(dialog(title), JOptionPane.class);
		StringBuilder text = new StringBuilder();
		// A multi-line message is shown as one label per line, so the labels are joined back with
		// newlines.
		for (JLabel l : labels(pane, new Vector<JLabel>()))
			text.append(text.length() > 0 ? "\n" : "").append(l.getText());
		// Setting the value closes the option pane's dialog and lets the blocked menu action go
		// on.
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		return text.toString();
	}

	/**
	 * The showing dialog with the title, or (title null) the one holding a file chooser.
	 */
	private static JDialog dialog(String title) throws Exception {
		JDialog[] found = new JDialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && (title == null ? find((JDialog) w, JFileChooser.class) != null : title.equals(((JDialog) w).getTitle())))
					found[0] = (JDialog) w;
			return found[0] != null;
		}, 10000);
		return found[0];
	}

	private static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			// The search is depth-first and returns the first match in component order; on a hit
			// below, the subtree is searched a second time to return it.
			if (child instanceof Container && find((Container) child, type) != null)
				return find((Container) child, type);
		}
		return null;
	}

	private static Vector<JLabel> labels(Container c, Vector<JLabel> found) {
		for (Component child : c.getComponents())
			if (child instanceof JLabel && ((JLabel) child).getText() != null)
				found.add((JLabel) child);
			else if (child instanceof Container)
				labels((Container) child, found);
		return found;
	}

	private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The condition is checked before the first sleep and every 50 ms after; the test
			// fails once the deadline has passed.
			Assert.assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	private static Vector<String> paletteTexts() {
		Vector<String> texts = new Vector<String>();
		for (GridElement e : main.getPalettePanel().getAllEntities())
			texts.add(e.getPanelAttributes());
		return texts;
	}
}
