package cz.dalvenex.core.menu;

/**
 * One clickable menu entry; the id becomes the child id in SectionListAdapter.
 */
public class SectionItem {
    public final int id;
    public String title;
    public final int icon;

    public SectionItem(int id, String title, Integer icon) {
	this.id = id;
	this.title = title;
	this.icon = icon;
    }
}
