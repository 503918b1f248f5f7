package com.fenlerel.msdict.viewer;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The host's asset listing as a device gives it: Robolectric lists every file below a folder,
 * where AssetManager.list names the folder's files and subfolders only.
 */
@Implements(AssetManager.class)
public class AssetDirectories extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        Set<String> names = new LinkedHashSet<String>();
        for (String name : ShadowArscAssetManager14.nativeList(ptr, path)) {
            // Only the first segment of each path is kept, so a file deep in a subfolder names
            // that subfolder. The LinkedHashSet drops repeats and keeps the listing's order.
            names.add(name.split("/")[0]);
        }
        return names.toArray(new String[0]);
    }
}
