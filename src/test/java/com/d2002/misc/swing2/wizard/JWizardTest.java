/*
 * Builds a two-page JWizard, records each page's show and hide hooks, and checks their order when
 * the wizard opens and on Next. The second page holds a grid with a graph, a plot and a step
 * panel; the test updates these as a running job would. It then paints the root pane into an image
 * and checks for red pixels from the border and the selected point. Next on the last page closes
 * the wizard. Everything runs inside one invokeAndWait, so every Swing call happens on the event
 * thread.
 */
package com.d2002.misc.swing2.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.d2002.misc.swing2.JGraph;
import com.d2002.misc.swing2.JGrid;
import com.d2002.misc.swing2.JLabelProgress;
import com.d2002.misc.swing2.xyplot.JXYPlot;
import com.d2002.misc.swing2.xyplot.StackXYSerie;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The page wizard as the calibrator uses it, its second page holding a JGrid with the
 * speed-table graph, the step labels and the live chart. Runs under Xvfb.
 */
class JWizardTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void isolateHome() {
		// Points the home directory at the temporary folder, so anything the components write
		// under home stays there.
		System.setProperty("user.home", home.toString());
	}

	/**
	 * Records every lifecycle hook as page name plus hook, and adds the wizard's action at
	 * prepare-show time. prepareHidePanel returns true, and the expected sequence shows this lets
	 * navigation go on.
	 */
	static class Page extends JPanelWizardBasic<JWizard> {
		final List<String> hooks;

		Page(List<String> hooks) {
			this.hooks = hooks;
		}

		@Override
		protected void prepareShowPanel() {
			hooks.add(getName() + ".prepareShow" + getJWizard().getAction());
		}

		@Override
		protected void showPanel() {
			hooks.add(getName() + ".show");
		}

		@Override
		protected boolean prepareHidePanel() {
			hooks.add(getName() + ".prepareHide");
			return true;
		}

		@Override
		protected void hidePanel() {
			hooks.add(getName() + ".hide");
		}
	}

	@Test
	@Timeout(60)
	void wizardRunsCalibrationPages() throws Exception {
		List<String> hooks = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			JWizard wizard = new JWizard(null);
			// Non-modal, so setVisible(true) returns instead of blocking the event thread inside
			// invokeAndWait.
			wizard.setModal(false);
			Page first = new Page(hooks);
			first.addTitle("Properties");
			first.addTextField("140");
			Page progress = new Page(hooks);
			JGrid grid = new JGrid(2);
			grid.setColumnWeights(new double[] { 1, 1 });
			JGraph graph = new JGraph(28);
			graph.setLocked(true);
			graph.setPreferredSize(new Dimension(200, 120));
			JXYPlot plot = new JXYPlot();
			plot.setPreferredSize(new Dimension(200, 120));
			JPanel steps = new JPanel();
			JLabelProgress init = new JLabelProgress("Initialization");
			steps.add(init);
			grid.add(graph, ",0,0,1,1");
			grid.add(plot, ",1,0,1,1");
			grid.add(steps, "-(_),0,1,2,1,3,#ff0000");
			progress.add(0, 0, grid);
			wizard.addPanel("A", first);
			wizard.addPanel("B", progress);
			wizard.setVisible(true);
			// The hooks read A and B, which shows addPanel names each page. Only page A has been
			// shown so far, and its prepareShow reads action 0.
			assertEquals("[A.prepareShow0, A.show]", hooks.toString());

			wizard.getNextAction().actionPerformed(new ActionEvent(wizard, ActionEvent.ACTION_PERFORMED, ""));
			// The move runs in this order: A.prepareHide, then B.prepareShow seeing action 1, then
			// A.hide, then B.show. Once the move is done, getAction is back to 0.
			assertEquals("[A.prepareShow0, A.show, A.prepareHide, B.prepareShow1, A.hide, B.show]", hooks.toString());
			assertEquals(0, wizard.getAction());

			// what the calibration does while it runs: step states, a speed-table entry, samples
			javax.swing.Icon pending = init.getIcon();
			// Moving from the initial status through 3 to 1 must change the icon from the pending
			// one.
			init.setProgressStatus(3);
			init.setProgressStatus(1);
			assertNotSame(pending, init.getIcon());
			int[] values = graph.getValues();
			values[5] = 200;
			// Point 5 is selected and given a new value. The later paint check expects red inside
			// the graph's bounds.
			graph.setSelectedPoint(5);
			graph.setValues(values);
			StackXYSerie speed = plot.addSerie("speed", 32, 0.);
			for (int i = 1; i <= 40; i++)
				speed.addSample(i, i * 2);
			// Forty samples were added but the count is 32, the number given to addSerie, so the
			// serie keeps only that many.
			assertEquals(32, speed.getSampleCount());

			// the constraint string's red border is painted around the steps, the selected point in red
			wizard.validate();
			// validate() above lays the components out, so the root pane and the converted bounds
			// are non-zero before painting.
			JComponent root = wizard.getRootPane();
			BufferedImage image = new BufferedImage(root.getWidth(), root.getHeight(), BufferedImage.TYPE_INT_RGB);
			root.paint(image.getGraphics());
			// 3-pixel border outside the default insets (2 top, 4 left)
			Rectangle r = SwingUtilities.convertRectangle(grid, steps.getBounds(), root);
			// With a top inset of 2 and a 3-pixel border, the border covers r.y-5 to r.y-3. r.y-4
			// is its middle row; likewise r.x-6 is the middle of r.x-7 to r.x-5 on the left.
			assertEquals(Color.RED.getRGB(), image.getRGB(r.x + r.width / 2, r.y - 4));
			assertEquals(Color.RED.getRGB(), image.getRGB(r.x - 6, r.y + r.height / 2));
			assertTrue(countRed(image, SwingUtilities.convertRectangle(grid, graph.getBounds(), root)) > 0);

			// Next on the last page reads Close and closes with the result Next
			assertEquals(com.d2002.misc.resources.Messages.Close, wizard.getNextAction().getValue(javax.swing.Action.NAME));
			wizard.getNextAction().actionPerformed(new ActionEvent(wizard, ActionEvent.ACTION_PERFORMED, ""));
			// Closing from the last page sets the action to ACTIONNEXT and disposes the wizard, so
			// it is no longer displayable.
			assertEquals(JWizard.ACTIONNEXT, wizard.getAction());
			assertFalse(wizard.isDisplayable());
		});
	}

	/**
	 * Counts pixels whose RGB equals Color.RED exactly. The rectangle must lie inside the image,
	 * or getRGB throws.
	 */
	private static int countRed(BufferedImage image, Rectangle r) {
		int n = 0;
		for (int x = r.x; x < r.x + r.width; x++)
			for (int y = r.y; y < r.y + r.height; y++)
				if (image.getRGB(x, y) == Color.RED.getRGB())
					n++;
		return n;
	}
}
