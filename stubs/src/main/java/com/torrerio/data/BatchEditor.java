// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

import java.util.ArrayList;

/**
 * Batch editing of a recordset: changes left without update() are kept and committed every
 * maxRecordCount records and by update().
 */
public class BatchEditor {
	private final Recordset recordset;
	private final ArrayList<Record[]> kept = new ArrayList<>();
	private boolean active;
	private int maxRecordCount = 1024;

	BatchEditor(Recordset recordset) {
		this.recordset = recordset;
	}

	public void begin() {
		active = true;
	}

	boolean isActive() {
		return active;
	}

	public void setMaxRecordCount(int maxRecordCount) {
		this.maxRecordCount = Math.max(1, maxRecordCount);
	}

	void keep(Record target, Record edited) {
		kept.add(new Record[]{target, edited});
		if (kept.size() >= maxRecordCount) {
			flush();
		}
	}

	private void flush() {
		for (Record[] change : kept) {
			recordset.commit(change[0], change[1]);
		}
		kept.clear();
	}

	void discard() {
		kept.clear();
		active = false;
	}

	/**
	 * Commits every kept change and the current one, and ends the batch.
	 */
	public boolean update() {
		if (!active) {
			return false;
		}
		recordset.leaveCurrent();
		flush();
		active = false;
		return true;
	}
}
