/*
 * Exposes the base album provider under this package without changing any of its behavior.
 */
package com.belnevo.musix.lite.audiolib;

import com.belnevo.musix.database.AlbumProvider;

public class DatabaseAccessUtility extends AlbumProvider{
}
