/*
 * Captures standard output while TestFrame starts and one item of its panel's popup menu is
 * clicked, then checks what was printed: the Java version, the OS version and one line per change
 * of the item. Output is restored and the frame disposed in finally, so a failed click still
 * leaves System.out working.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Assert;
import org.junit.Test;

/**
 * TestFrame (default package) prints each change of its right-click menu item.
 */
public class TestFrameTest {

	@Test
	public void printsEachChangeOfItsMenuItem() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			TestFrame.main(new String[0]);
			JPanel panel = (JPanel) TestFrame.jf.getContentPane().getComponent(0);
			// a click arms, presses, releases and disarms the item: four changes
			SwingUtilities.invokeAndWait(() -> ((javax.swing.JMenuItem) panel.getComponentPopupMenu().getComponent(0)).doClick());
		} finally {
			System.setOut(out);
			TestFrame.jf.dispose();
		}
		String[] lines = printed.toString().split("\\R");
		Assert.assertEquals(System.getProperty("java.version"), lines[0]);
		Assert.assertEquals(System.getProperty("os.version"), lines[1]);
		// Two version lines plus the four changes of one click make six lines.
		Assert.assertEquals(6, lines.length);
		for (int i = 2; i < lines.length; i++)
			Assert.assertTrue(lines[i], lines[i].startsWith("CHANGED by: javax.swing.JMenuItem") && lines[i].contains("text=An option"));
		Assert.assertEquals(1000, TestFrame.jf.getWidth());
	}
}
