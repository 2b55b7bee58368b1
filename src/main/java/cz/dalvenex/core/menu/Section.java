/*
 * A titled menu group holding an ordered list of items, with flags for whether its title and
 * separator are shown; items are found by id for removal and renaming.
 */
package cz.dalvenex.core.menu;

import java.util.ArrayList;

public class Section {
    public static class Sections {
	public static final int GENERAL = 0;
	public static final int CATEGORIES = 1;
	public static final int ADDITIONAL = 2;
    }
    public String title;
    public final boolean show;
    public final boolean showSeparator;
    public ArrayList<SectionItem> sectionItems = new ArrayList<SectionItem>();

    public Section(String title) {
	this(title, true, true);
    }

    public Section(String title, boolean show, boolean showSeparator) {
	this.title = title;
	this.show = show;
	this.showSeparator = showSeparator;
    }

    public void addSectionItem(int id, String title, Integer image) {
	sectionItems.add(new SectionItem(id, title, image));
    }
    
    public void removeSectionItem(int id) {
	int size = sectionItems.size();
	// Only the first item with a matching id is removed; the break stops the loop before it reads
	// past the shrunken list, whose size was taken beforehand.
	for(int i = 0; i < size; i++) {
	    if(sectionItems.get(i).id == id) {
		sectionItems.remove(i);
		break;
	    }
	}
    }
    
    public void updateSectionItem(int id, String name) {
	SectionItem i;
	int size = sectionItems.size();
	for(int j = 0; j < size; j++) {
	    i = sectionItems.get(j);
	    if(i.id == id) {
		i.title = name;
		break;
	    }
	}
    }
}
