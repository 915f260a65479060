// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * A cursor over some records of a vector dataset. Changes are made on a copy of the current record
 * (after edit() or addNew) and reach the dataset by update(); a change left without update() is
 * dropped when the cursor moves, unless a batch has begun, which keeps it for its own update.
 */
public class Recordset {
	private final DatasetVector dataset;
	private final ArrayList<Record> rows;
	private final BatchEditor batch;
	private int position;
	private Record editing;
	private Record editTarget;
	private boolean disposed;

	Recordset(DatasetVector dataset, ArrayList<Record> rows, CursorType cursorType) {
		this.dataset = dataset;
		this.rows = rows;
		this.batch = cursorType == CursorType.DYNAMIC ? new BatchEditor(this) : null;
	}

	public DatasetVector getDataset() {
		return dataset;
	}

	public FieldInfos getFieldInfos() {
		return dataset.getFieldInfos();
	}

	public int getRecordCount() {
		return rows.size();
	}

	/**
	 * Null for a STATIC cursor.
	 */
	public BatchEditor getBatch() {
		return batch;
	}

	public boolean isEOF() {
		return position >= rows.size();
	}

	public boolean moveFirst() {
		leaveCurrent();
		position = 0;
		return !isEOF();
	}

	public boolean moveNext() {
		leaveCurrent();
		if (position < rows.size()) {
			position++;
		}
		return !isEOF();
	}

	public boolean seekID(int id) {
		leaveCurrent();
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).id == id) {
				position = i;
				return true;
			}
		}
		return false;
	}

	private Record current() {
		if (editing != null) {
			return editing;
		}
		return isEOF() ? null : rows.get(position);
	}

	/**
	 * -1 when the cursor is on no record; 0 for a new record before update().
	 */
	public int getID() {
		Record record = current();
		return record == null ? -1 : record.id;
	}

	public boolean edit() {
		if (disposed || current() == null) {
			return false;
		}
		if (editing == null) {
			editTarget = rows.get(position);
			editing = editTarget.copy();
		}
		return true;
	}

	public boolean addNew(Geometry geometry) {
		return addNew(geometry, Collections.<String, Object>emptyMap());
	}

	/**
	 * Values of fields that the dataset lacks are left out.
	 */
	public boolean addNew(Geometry geometry, Map values) {
		if (disposed) {
			return false;
		}
		leaveCurrent();
		editTarget = null;
		editing = new Record(0, geometry, Collections.<String, Object>emptyMap());
		for (Object key : values.keySet()) {
			setFieldValue(String.valueOf(key), values.get(key));
		}
		return true;
	}

	public Geometry getGeometry() {
		Record record = current();
		return record == null || record.geometry == null ? null : record.geometry.clone();
	}

	public boolean setGeometry(Geometry geometry) {
		if (!edit()) {
			return false;
		}
		editing.geometry = geometry == null ? null : geometry.clone();
		return true;
	}

	private Object getValue(String name) {
		Record record = current();
		return record == null ? null : record.values.get(name);
	}

	/**
	 * An empty value reads as "".
	 */
	public String getString(String name) {
		Object value = getValue(name);
		return value == null ? "" : value.toString();
	}

	/**
	 * An empty value reads as an empty array.
	 */
	public byte[] getLongBinary(String name) {
		Object value = getValue(name);
		return value instanceof byte[] ? ((byte[]) value).clone() : new byte[0];
	}

	/**
	 * An empty value reads as null.
	 */
	public Date getDateTime(String name) {
		Object value = getValue(name);
		return value instanceof Date ? new Date(((Date) value).getTime()) : null;
	}

	/**
	 * False when the dataset has no such field.
	 */
	public boolean setFieldValue(String name, Object value) {
		if (getFieldInfos().get(name) == null || !edit()) {
			return false;
		}
		editing.values.put(name, value instanceof byte[] ? ((byte[]) value).clone() : value);
		return true;
	}

	public boolean setDateTime(String name, Date value) {
		return setFieldValue(name, value == null ? null : new Date(value.getTime()));
	}

	/**
	 * Commits the current change; the cursor then stands on the record, a new one included.
	 */
	public boolean update() {
		if (disposed || editing == null) {
			return false;
		}
		Record stored = commit(editTarget, editing);
		editing = null;
		position = rows.indexOf(stored);
		return true;
	}

	/**
	 * Hands a change that was not updated to the batch when one has begun, else drops it.
	 */
	void leaveCurrent() {
		if (editing != null && batch != null && batch.isActive()) {
			batch.keep(editTarget, editing);
		}
		editing = null;
	}

	Record commit(Record target, Record edited) {
		if (target != null) {
			target.assign(edited);
			return target;
		}
		Record stored = dataset.append(edited);
		rows.add(stored);
		return stored;
	}

	/**
	 * Changes not updated, in the batch too, are lost.
	 */
	public void dispose() {
		editing = null;
		if (batch != null) {
			batch.discard();
		}
		disposed = true;
	}
}
