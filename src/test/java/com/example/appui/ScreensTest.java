/*
 * Opens four of the app's other screens, checks that each one inflates its layout by a view id it
 * holds, then calls SysApplication exit. Only the ad and mapping list screens finish, so those two
 * register with SysApplication and the others do not.
 */
package com.example.appui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScreensTest extends Device {
    @Test
    public void otherScreensOpenWithTheirLayoutsAndExitClosesTheRegisteredOnes() {
        AdWindow ad = start(AdWindow.class, null);
        mappingList mappings = start(mappingList.class, null);
        notice notice = start(notice.class, null);
        update update = start(update.class, null);
        assertNotNull(ad.findViewById(R.id.adimg));
        assertNotNull(mappings.findViewById(R.id.remote_port));
        assertNotNull(notice.findViewById(R.id.noice));
        assertNotNull(update.findViewById(R.id.update));
        SysApplication.getInstance().exit();
        assertTrue(ad.isFinishing() && mappings.isFinishing());
        assertFalse(notice.isFinishing() || update.isFinishing());
    }
}
