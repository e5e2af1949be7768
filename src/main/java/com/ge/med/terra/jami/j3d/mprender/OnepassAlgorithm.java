package com.ge.med.terra.jami.j3d.mprender;

import com.ge.med.idc.GridMultipassAlgorithm;
import com.ge.med.idc.IterativeRenderer;
import com.ge.med.terra.jami.ParallelTaskManager;
import com.ge.med.terra.jami.Worker;

import java.awt.Rectangle;

/**
 * Renders every pixel in a single pass. With a ParallelTaskManager the rows are shared out
 * among its workers, row k going to worker k % workers.
 */
public class OnepassAlgorithm implements GridMultipassAlgorithm {
	private IterativeRenderer renderer = null;
	private ParallelTaskManager ptm = null;
	private Object[] threadData = new Object[0];

	public OnepassAlgorithm() {
	}

	public OnepassAlgorithm(ParallelTaskManager ptm) {
		this.ptm = ptm;
	}

	public void setT3DIRenderer(IterativeRenderer r) {
		this.renderer = r;
		this.threadData = new Object[0];
	}

	public IterativeRenderer getT3DIRenderer() {
		return renderer;
	}

	public String getDescriptor() {
		return "One pass";
	}

	/** Number of passes a full rendering takes. */
	protected int getNumPasses() {
		return 1;
	}

	public int getXStart(int pass) {
		return 0;
	}

	public int getYStart(int pass) {
		return 0;
	}

	public int getXStep(int pass) {
		return 1;
	}

	public int getYStep(int pass) {
		return 1;
	}

	/**
	 * Renders the pixels of this pass of output layer (volume) layer; returns the number of
	 * passes still to come.
	 */
	public int render(Rectangle rect, int layer, int pass) {
		if (pass >= getNumPasses())
			return 0;
		final int x0 = rect.x + getXStart(pass), y0 = rect.y + getYStart(pass);
		final int xs = getXStep(pass), ys = getYStep(pass);
		final int w = rect.x + rect.width - x0, h = rect.y + rect.height - y0;
		if (w > 0 && h > 0)
			run(layer, x0, y0, w, h, xs, ys);
		return getNumPasses() - pass - 1;
	}

	/** Fills the pixels not yet rendered; a single pass leaves none. */
	public void fill(Rectangle rect, int layer, int pass) {
	}

	/** Worker k renders rows y0 + k*ys, y0 + (k+n)*ys, ... of the pass. */
	private void run(final int layer, final int x0, final int y0, final int w, final int h, final int xs, final int ys) {
		final IterativeRenderer r = renderer;
		if (ptm == null) {
			r.renderPixels(1, layer, x0, y0, w, h, xs, ys, data(0));
			return;
		}
		synchronized (ptm) {
			int n = ParallelTaskManager.NCPUS;
			Worker[] ws = new Worker[n];
			for (int i = 0; i < n; i++) {
				final Object td = data(i);
				ws[i] = new Worker(ptm, i) {
					public void work(int id, int workers, Object rundata) {
						int y = y0 + id * ys;
						if (y < y0 + h)
							r.renderPixels(1, layer, x0, y, w, y0 + h - y, xs, ys * workers, td);
					}
				};
			}
			ptm.setWorkers(ws);
			ptm.launch(null);
		}
	}

	private Object data(int i) {
		if (threadData.length <= i) {
			Object[] td = new Object[i + 1];
			System.arraycopy(threadData, 0, td, 0, threadData.length);
			threadData = td;
		}
		if (threadData[i] == null)
			threadData[i] = renderer.createThreadData();
		return threadData[i];
	}
}
