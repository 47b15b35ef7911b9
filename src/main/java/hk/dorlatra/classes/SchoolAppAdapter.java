package hk.dorlatra.classes;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.SimpleAdapter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter whose item id is the row's "id", so list clicks hand on the record id. The
 * "bgColor" value (e.g. "#2C6644") paints its view's background instead of showing as text.
 */
public class SchoolAppAdapter extends SimpleAdapter {
	private List<? extends Map<String, ?>> data;
	private int bgColorViewId = View.NO_ID;

	public SchoolAppAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.data = data;
		int i = Arrays.asList(from).indexOf("bgColor");
		if (i >= 0) {
			bgColorViewId = to[i];
		}
		setViewBinder(new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object value, String text) {
				if (view.getId() != bgColorViewId) {
					return false;
				}
				// Rows without a colour, such as the dummy row, stay transparent.
				view.setBackgroundColor(text.equals("") ? Color.TRANSPARENT : Color.parseColor(text));
				return true;
			}
		});
	}

	@Override
	public long getItemId(int position) {
		return Long.parseLong(String.valueOf(data.get(position).get("id")));
	}
}
