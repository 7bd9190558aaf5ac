package com.meltanix.dtrack;

import geo.AndroidUtils;

/**
 * Loads the map position from the tile server off the UI thread; a failure is shown.
 */
public class MapPositionThread extends Thread
{
    public final DTrack.MapView map;

    public MapPositionThread(DTrack.MapView map)
    {
        this.map = map;
    }

    @Override
    public void run()
    {
        try
        {
            map.loadMapPosition();
        }
        catch (final Exception e)
        {
            map.post(() -> AndroidUtils.showError(map.getContext(), e));
        }
    }
}
