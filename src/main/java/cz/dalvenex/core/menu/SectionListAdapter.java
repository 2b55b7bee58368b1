/*
 * Feeds a list of Section objects to an expandable list view, with each section as a group and its
 * items as that group's children. Group rows show or hide the title and the separator according to
 * the section's flags, and child rows show the item's title with its icon on the left. Both kinds
 * of row reuse recycled views through holder objects stored in the view tag.
 */
package cz.dalvenex.core.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import cz.dalvenex.core.R;

import java.util.ArrayList;

/**
 * Rozsireny expandablelist adapter, ktory vytvara potomkov definovanych v skupinách
 *
 */
public class SectionListAdapter extends BaseExpandableListAdapter {

	private ArrayList<Section> sections;
	private LayoutInflater inflater;
	private Context context;
	
	public SectionListAdapter(Context context, ArrayList<Section> oSections) {
		// The given list is kept rather than copied, so changes to it are seen on the list view's
		// next read.
		sections = oSections;
		inflater = LayoutInflater.from(context);
		this.context = context;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return sections.get(groupPosition).sectionItems.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return sections.get(groupPosition).sectionItems.get(childPosition).id;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return sections.get(groupPosition).sectionItems.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return sections.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return sections.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are positions while child ids are the items' own ids; hasStableIds reports
		// true for both.
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Metoda vytvara skupiny
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		Section s = (Section)getGroup(groupPosition);
		SectionHolder holder;
		
		// A null convertView means there is no row to reuse, so a new one is inflated and its
		// holder stored in the tag; otherwise the holder spares the findViewById lookups.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.sliding_menu_section_view, parent, false);
			holder = new SectionHolder();
			holder.section = (TextView)convertView.findViewById(R.id.slidingmenu_section_title);
			holder.separator = convertView.findViewById(R.id.section_separator);
			convertView.setTag(holder);
		}
		else
			holder = (SectionHolder)convertView.getTag();

		// A hidden title uses GONE so it takes no space, and its text is left as the recycled row
		// had it.
		if(s.show) {
			holder.section.setText(s.title);
			holder.section.setVisibility(View.VISIBLE);
		}
		else
			holder.section.setVisibility(View.GONE);
		
		if(s.showSeparator)
			holder.separator.setVisibility(View.VISIBLE);
		else
			holder.separator.setVisibility(View.GONE);
		
		return convertView;
	}

	/**
	 * Vytvara uz skutocne tlacitka zo sekcie
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ItemHolder holder;
		SectionItem oSectionItem;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.sliding_menu_section_item, parent, false);
			holder = new ItemHolder();
			holder.item = (TextView)convertView.findViewById(R.id.slidingmenu_sectionitem_label);
			convertView.setTag(holder);
		}
		else
			holder = (ItemHolder)convertView.getTag();
		
		oSectionItem = sections.get(groupPosition).sectionItems.get(childPosition);

		holder.item.setText(oSectionItem.title);
		
		// The icon goes on the left side only, drawn at its own intrinsic size.
		holder.item.setCompoundDrawablesWithIntrinsicBounds(oSectionItem.icon, 0, 0, 0);
		
		return convertView;
	}
	
	static class SectionHolder {
		public TextView section;
		public View separator;
	}
	
	static class ItemHolder {
		public TextView item;
	}
}
