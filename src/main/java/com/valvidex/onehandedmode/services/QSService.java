package com.valvidex.onehandedmode.services;

import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.valvidex.onehandedmode.utils.OverscanController;

/**
 * Quick settings tile. A click flips one handed mode while the service runs, otherwise starts the
 * service with should_toggle, as CNBActivity does. The tile is active while the mode is on.
 */

public class QSService extends TileService {

    @Override
    public void onStartListening() {
        updateTile();
    }

    @Override
    public void onClick() {
        OverscanController controller = OHMService.getController();
        if (controller != null) {
            controller.setMode(controller.getMode() != 1 ? 1 : 0, false);
        } else {
            Intent intent = new Intent(this, OHMService.class).putExtra("should_toggle", "true");
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
        updateTile();
    }

    private void updateTile() {
        OverscanController controller = OHMService.getController();
        Tile tile = getQsTile();
        tile.setState(controller != null && controller.getMode() == 1 ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
    }
}
