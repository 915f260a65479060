// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

import java.util.ArrayList;
import java.util.List;

public class DatasetVector extends Dataset {
	private final FieldInfos fieldInfos = new FieldInfos();
	private final ArrayList<Record> records = new ArrayList<>();
	private int nextID = 1;
	private Rectangle2D bounds = new Rectangle2D(0, 0, 0, 0);

	DatasetVector(DatasetVectorInfo info, Datasource datasource) {
		super(info.getName(), info.getType(), datasource);
		// A video dataset is born with the fields that a video record carries.
		if (info.getType() == DatasetType.VIDEO) {
			fieldInfos.add(new FieldInfo("Name", FieldType.WTEXT));
			fieldInfos.add(new FieldInfo("Address", FieldType.WTEXT));
			fieldInfos.add(new FieldInfo("VideoParameters", FieldType.LONGBINARY));
			fieldInfos.add(new FieldInfo("CameraLocation", FieldType.LONGBINARY));
			fieldInfos.add(new FieldInfo("Location", FieldType.LONGBINARY));
			fieldInfos.add(new FieldInfo("StartTime", FieldType.DATETIME));
			fieldInfos.add(new FieldInfo("EndTime", FieldType.DATETIME));
		}
	}

	public FieldInfos getFieldInfos() {
		return fieldInfos;
	}

	public int getRecordCount() {
		return records.size();
	}

	/**
	 * isEmpty true gives a recordset with no records, for addNew; false gives all records.
	 */
	public Recordset getRecordset(boolean isEmpty, CursorType cursorType) {
		return new Recordset(this, isEmpty ? new ArrayList<Record>() : new ArrayList<>(records), cursorType);
	}

	/**
	 * The records whose geometry bounds meet the query rectangle.
	 */
	public Recordset query(QueryParameter queryParameter) {
		ArrayList<Record> found = new ArrayList<>();
		for (Record record : records) {
			if (record.geometry != null && record.geometry.getBounds().intersectsWith(queryParameter.getSpatialQueryObject())) {
				found.add(record);
			}
		}
		return new Recordset(this, found, CursorType.DYNAMIC);
	}

	public Rectangle2D getBounds() {
		return bounds;
	}

	/**
	 * Recomputes the bounds from every record's geometry.
	 */
	public void computeBounds() {
		List<Rectangle2D> all = new ArrayList<>();
		for (Record record : records) {
			if (record.geometry != null) {
				all.add(record.geometry.getBounds());
			}
		}
		double[] xs = new double[all.size() * 2];
		double[] ys = new double[all.size() * 2];
		for (int i = 0; i < all.size(); i++) {
			xs[2 * i] = all.get(i).getLeft();
			xs[2 * i + 1] = all.get(i).getRight();
			ys[2 * i] = all.get(i).getBottom();
			ys[2 * i + 1] = all.get(i).getTop();
		}
		bounds = Geometry.boundsOf(xs, ys, xs.length);
	}

	/**
	 * Appends a new record, giving it the next id.
	 */
	Record append(Record record) {
		Record stored = record.copy();
		stored.id = nextID++;
		records.add(stored);
		return stored;
	}
}
