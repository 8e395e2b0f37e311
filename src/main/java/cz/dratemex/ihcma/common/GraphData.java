package cz.dratemex.ihcma.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One series of energy data. Two series are equal when their keys are, so a new series replaces
 * the old one of the same key.
 */
public class GraphData implements Parcelable {
	public String key;
	public String unit;
	public double[] values;

	public GraphData() {
	}

	@Override
	public boolean equals(Object o) {
		// Unit and values are ignored, so a list's contains or remove finds a series by its key
		// alone.
		return o instanceof GraphData && (key == null ? ((GraphData) o).key == null : key.equals(((GraphData) o).key));
	}

	@Override
	public int hashCode() {
		return key == null ? 0 : key.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// CREATOR must read in this same order: key, unit, values.
		dest.writeString(key);
		dest.writeString(unit);
		dest.writeDoubleArray(values);
	}

	public static final Parcelable.Creator<GraphData> CREATOR = new Parcelable.Creator<GraphData>() {
		@Override
		public GraphData createFromParcel(Parcel in) {
			GraphData data = new GraphData();
			data.key = in.readString();
			data.unit = in.readString();
			data.values = in.createDoubleArray();
			return data;
		}

		@Override
		public GraphData[] newArray(int size) {
			return new GraphData[size];
		}
	};
}
