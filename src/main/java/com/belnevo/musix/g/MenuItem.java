/*
 * Mutable holder for one menu entry: a resource id, an optional label and the flags selected,
 * reversed, enabled, visible and locked. Each constructor sets only its own fields and the rest
 * keep their defaults, so enabled stays false unless the three-argument constructor or setEnabled
 * sets it, and visible starts true.
 */
package com.belnevo.musix.g;

public class MenuItem {

    public MenuItem(){

    }
    public MenuItem(int id, boolean selected){
        this.id=id;
        this.selected=selected;
    }
    public MenuItem(int id, boolean reversed, boolean enabled){
        this.id=id;
        this.reversed=reversed;
        this.enabled=enabled;
    }
    public MenuItem(int id, String label) {
        this.id=id;
        this.label=label;
        this.selected=false;
    }
    /**
     * The only place locked can be set; it has no setter, so it stays fixed after construction.
     */
    public MenuItem(int id, String label, boolean locked) {
        this.locked=locked;
        this.id=id;
        this.label=label;
        this.selected=false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private boolean selected=false;
    private boolean reversed=false;
    private boolean enabled=false;
    private boolean visible=true;

    public boolean isLocked() {
        return locked;
    }

    private boolean locked=false;

    public boolean isSelected(){
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    private int id=0;
    private String label;

    public int getId(){
        return id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
