/*
 * Starts the TV input service under Robolectric and checks which session type each device type
 * gets, and that the minute tick writes the time into the USB session's overlay.
 */
package com.evmero.ftatif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.tv.TvInputService;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evmero.common.SPreferencesUtils;
import com.evmero.netstream.NetStreamInputControl;
import com.evmero.tiftuner.R;
import com.evmero.tvbox.BoxTest;
import com.evmero.tvbox.TvBox;
import com.evmero.usbtuner.UsbTunerInputControl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class TunerInputServiceTest extends BoxTest {
    @Test
    public void usbTunerSessionKeepsTheOverlayClock() {
        // This test stores no device type, and the service still builds the USB control.
        TvBox.plugInTuner(true);
        ServiceController<TunerInputService> service = Robolectric.buildService(TunerInputService.class).create();
        TvInputService.Session session = service.get().onCreateSession(FTAApplicationp.getInputId());
        assertTrue(session instanceof UsbTunerInputControl.TifSessionImpl);

        // The overlay is created before the tick, so the tick must update a view that already
        // exists.
        View overlay = session.onCreateOverlayView();
        TvBox.app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Runs the main looper so the broadcast reaches the service's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()),
                ((TextView) overlay.findViewById(R.id.time_txt)).getText().toString());
        // Destroying the service also unregisters its tick receiver.
        service.destroy();
    }

    @Test
    public void networkTunerGetsItsOwnSessions() {
        // With NetTuner stored, the service builds the network control.
        SPreferencesUtils.setDeviceType(DeviceEnum.NetTuner);
        ServiceController<TunerInputService> service = Robolectric.buildService(TunerInputService.class).create();

        assertTrue(service.get().onCreateSession(FTAApplicationp.getInputId()) instanceof NetStreamInputControl.TifSessionImpl);
        service.destroy();
    }
}
