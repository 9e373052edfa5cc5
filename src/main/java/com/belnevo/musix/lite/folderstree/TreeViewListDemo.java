/*
 * A folder picker activity whose audio permission request is overridden to do nothing.
 */
package com.belnevo.musix.lite.folderstree;

import com.belnevo.musix.folderstree.FolderPickerActivity;

public class TreeViewListDemo extends FolderPickerActivity {


    public TreeViewListDemo() {

    }
    @Override
    protected void requestAudioPermission() {
    }


}
