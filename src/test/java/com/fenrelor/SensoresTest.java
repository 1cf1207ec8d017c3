/*
 * Feeds Sensores through Robolectric's sensor, broadcast and settings shadows and reads the
 * results from Ambiente. It checks that a knock counts only after the phone was still, and that
 * orientation sets the antenna values. It also covers the charger state and reaching maximum
 * volume giving one scratch. Last, it checks that desligar removes every listener and resets the
 * values.
 */
package com.fenrelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SensoresTest {

    private Application app;
    private ShadowSensorManager sm;
    /**
     * Both sensors are added in ligar before Sensores starts, so it finds them.
     */
    private final Sensor acelerometro = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor rotacao = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    private final Ambiente amb = new Ambiente();
    private Sensores sensores;

    @Before
    public void ligar() {
        app = RuntimeEnvironment.getApplication();
        sm = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sm.addSensor(acelerometro);
        sm.addSensor(rotacao);
        sensores = new Sensores(app, amb);
        sensores.ligar();
    }

    private void enviar(Sensor s, long ms, float... valores) {
        // SensorEvent timestamps are in nanoseconds, hence ms × 1 000 000.
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s)
                .setValues(valores).setTimestamp(ms * 1_000_000L).build());
    }

    @Test
    public void pancadaSoContaComOAparelhoParadoAntes() {
        // Eleven readings of gravity alone over 200 ms make the phone still. Then 8 m/s² sideways
        // is the knock.
        for (long t = 1000; t <= 1200; t += 20) enviar(acelerometro, t, 0f, 0f, 9.8f);
        enviar(acelerometro, 1220, 8f, 0f, 9.8f);
        assertEquals(1, amb.pegarPancadas());
        assertEquals(0.42f, amb.forcaPancada(), 0.01f);

        // Logo depois de outra batida o aparelho não está parado.
        enviar(acelerometro, 1300, 8f, 0f, 9.8f);
        assertEquals(0, amb.pegarPancadas());
    }

    @Test
    public void antenaDeitadaNaVerticalCaiNosPisos() {
        // (0, sin 45°, 0, cos 45°) is a 90° turn about y, which puts both antenna values at their
        // floors, 0.15 and 0.2.
        enviar(rotacao, 1000, 0f, 0.70710677f, 0f, 0.70710677f);
        assertEquals(0.15f, amb.antenaSinal, 1e-4f);
        assertEquals(0.2f, amb.antenaCasa, 1e-4f);
    }

    @Test
    public void carregadorEVolumeChegamAoAmbienteEDesligarNeutraliza() {
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ShadowLooper.idleMainLooper();
        assertTrue(amb.carregando);

        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        // Setting the volume alone changes nothing here. The change notice on this settings URI is
        // what makes Sensores read the volume.
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        ShadowLooper.idleMainLooper();
        assertTrue(amb.volumeNoMaximo);
        // Reaching the maximum counts as one scratch.
        assertEquals(1, amb.pegarArranhoes());

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        ShadowLooper.idleMainLooper();
        assertFalse(amb.carregando);

        // The rotation event first moves antenaSinal away from 1, so the check after desligar
        // shows it was reset.
        enviar(rotacao, 1000, 0f, 0.70710677f, 0f, 0.70710677f);
        sensores.desligar();
        assertTrue(sm.getListeners().isEmpty());
        assertEquals(1f, amb.antenaSinal, 0f);
    }
}
