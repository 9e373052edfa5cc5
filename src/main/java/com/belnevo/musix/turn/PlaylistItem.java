/*
 * A plain holder for one playlist row: a type code, a name, a count and a position. toString
 * returns the name, which is the text the adapter shows.
 */
package com.belnevo.musix.turn;

public class PlaylistItem {
    private int type;
    private int count;
    private String name;
    private int position;

    public PlaylistItem(){}

    public PlaylistItem(int type, String name, int count) {
        this.type = type;
        this.name = name;
        this.count = count;
    }

    /**
     * count is left at 0 here.
     */
    public PlaylistItem(int type, String name){
        this.name = name;
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
