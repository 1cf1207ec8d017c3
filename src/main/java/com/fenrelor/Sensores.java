/*
 * Turns device sensors and system state into fields on the shared Ambiente object. Rotation
 * vectors give two antenna pickup values, and the accelerometer gives a 0 to 1 movement level and
 * tap events. Power broadcasts set the charging flag, and media-volume changes set the at-maximum
 * flag and trigger a scratch. ligar() registers every source and draws new headings, desligar()
 * undoes it, and the ligado flag makes repeated calls to either one do nothing.
 */
package com.fenrelor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.util.Random;

/* Alimenta o Ambiente com o que os sensores do aparelho dizem: a captação
 * simulada da antena conforme a orientação, a trepidação e as pancadas
 * medidas pelo acelerômetro, o carregador e o volume de mídia.
 *
 * Os rumos da emissora e da casa são sorteados a cada ligar(); a casa fica
 * deslocada de 45 a 135 graus da emissora. */
final class Sensores implements SensorEventListener {
    private static final String TAG = "FenreLor";

    private final Context ctx;
    private final Ambiente amb;
    private final SensorManager sm;
    private final AudioManager am;
    /**
     * The sensor listeners and the volume observer are delivered on this main-looper handler, so
     * they run on the same thread as the power receiver.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random sorteio = new Random();

    private boolean ligado = false;

    // Orientação mínima
    private final float[] matriz = new float[9];
    /**
     * While temGravidade is false, the next accelerometer sample is copied here as the starting
     * gravity estimate.
     */
    private final float[] gravidade = new float[3];
    private boolean temGravidade = false;
    private long calmoDesde = 0L;           // desde quando o aparelho está parado
    /**
     * Millisecond timestamp of the last reported tap, so taps closer together than 400 ms are
     * dropped.
     */
    private long ultimaPancada = 0L;

    /**
     * Sum of squared linear acceleration and its sample count since inicioJanela, which is reset
     * after each 2 s window.
     */
    private double somaQuad = 0.0;          // trepidação acumulada na janela
    private int amostras = 0;
    private long inicioJanela = 0L;
    private double rumoEmissora;         // azimute sorteado a cada chamada de ligar()
    private double rumoCasa;

    private final BroadcastReceiver energia = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent intent) {
            // The filter holds only connected and disconnected, so any other action here means
            // disconnected.
            amb.carregando = Intent.ACTION_POWER_CONNECTED.equals(intent.getAction());
        }
    };
    /**
     * -1 means there is no baseline yet, so the first change cannot count as a scratch.
     */
    private int volumeAnterior = -1;
    private final ContentObserver volume = new ContentObserver(handler) {
        @Override public void onChange(boolean selfChange) {
            try {
                int atual = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                amb.volumeNoMaximo = atual >= am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // The observer watches every system setting, so it also fires for unrelated
                // changes; only a real change in media volume from the stored value scratches.
                if (volumeAnterior >= 0 && atual != volumeAnterior) amb.arranhao();
                volumeAnterior = atual;
            } catch (Throwable ignorado) { }
        }
    };

    Sensores(Context ctx, Ambiente amb) {
        // The application context is kept so the registrations are not tied to whatever context
        // the caller passed.
        this.ctx = ctx.getApplicationContext();
        this.amb = amb;
        this.sm = (SensorManager) this.ctx.getSystemService(Context.SENSOR_SERVICE);
        this.am = (AudioManager) this.ctx.getSystemService(Context.AUDIO_SERVICE);
    }

    void ligar() {
        if (ligado) return;
        ligado = true;
        rumoEmissora = sorteio.nextDouble() * 2.0 * Math.PI;
        // Adds 45° plus a random 0 to 90°, so the home heading is 45 to 135° from the station's.
        // It is not wrapped into 0 to 2π, which is harmless because only its cosine and sine are
        // used.
        rumoCasa = rumoEmissora + Math.PI / 4.0 + sorteio.nextDouble() * Math.PI / 2.0;
        // Makes the first sample of this session seed gravity again instead of reusing a stale
        // estimate.
        temGravidade = false;

        try {
            Sensor rotacao = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (rotacao == null) rotacao = sm.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
            if (rotacao != null) sm.registerListener(this, rotacao, SensorManager.SENSOR_DELAY_UI, handler);

            Sensor acelerometro = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (acelerometro != null) sm.registerListener(this, acelerometro, SensorManager.SENSOR_DELAY_GAME, handler);
        } catch (Throwable t) {
            Log.w(TAG, "sensores indisponiveis", t);
        }

        // carregador
        try {
            IntentFilter filtro = new IntentFilter();
            filtro.addAction(Intent.ACTION_POWER_CONNECTED);
            filtro.addAction(Intent.ACTION_POWER_DISCONNECTED);
            if (Build.VERSION.SDK_INT >= 33) {
                ctx.registerReceiver(energia, filtro, Context.RECEIVER_NOT_EXPORTED);
            } else {
                ctx.registerReceiver(energia, filtro);
            }
            // Registering a null receiver returns the sticky battery intent, which gives the
            // initial charging state, since the power broadcasts only report later changes.
            Intent bateria = ctx.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            amb.carregando = bateria != null
                    && bateria.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        } catch (Throwable t) {
            Log.w(TAG, "nao consegui acompanhar o carregador", t);
        }

        // volume de mídia
        try {
            // Seeds the baseline so that only changes after ligar() scratch.
            volumeAnterior = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            amb.volumeNoMaximo = volumeAnterior >= am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            ctx.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volume);
        } catch (Throwable t) {
            Log.w(TAG, "nao consegui acompanhar o volume", t);
        }
    }

    void desligar() {
        if (!ligado) return;
        ligado = false;
        // Each unregister has its own try, so one that fails, for example because its registration
        // failed in ligar(), does not skip the rest.
        try { sm.unregisterListener(this); } catch (Throwable ignorado) { }
        try { ctx.unregisterReceiver(energia); } catch (Throwable ignorado) { }
        try { ctx.getContentResolver().unregisterContentObserver(volume); } catch (Throwable ignorado) { }
        amb.sensoresNeutros();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR:
            case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                antena(event.values);
                break;
            case Sensor.TYPE_ACCELEROMETER:
                // The timestamp is converted from nanoseconds to milliseconds, the unit of the
                // window and timing thresholds in acelerometro.
                acelerometro(event.values, event.timestamp / 1_000_000L);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    /* Usa a primeira coluna da matriz de rotação (o eixo x do aparelho no
     * referencial do mundo) para calcular a captação em relação aos rumos
     * da emissora e da casa, cada uma com seu piso. */
    private void antena(float[] rv) {
        try {
            SensorManager.getRotationMatrixFromVector(matriz, rv);
        } catch (Throwable t) {
            return;
        }
        // Indices 0, 3 and 6 are the first column of the row-major 3×3 matrix.
        double ax = matriz[0];
        double ay = matriz[3];
        double az = matriz[6];
        // The floors keep both pickups above zero: 0.15 for the station and 0.2 for home.
        amb.antenaSinal = (float) Math.max(0.15, captacao(ax, ay, az, rumoEmissora));
        amb.antenaCasa = (float) Math.max(0.2, captacao(ax, ay, az, rumoCasa));
    }

    /* Cosseno, em módulo, entre o eixo e o rumo no plano horizontal; 1 se o
     * eixo é degenerado. */
    private static double captacao(double ax, double ay, double az, double rumo) {
        double ux = Math.cos(rumo);
        double uy = -Math.sin(rumo);
        double norma = Math.sqrt(ax * ax + ay * ay + az * az);
        if (norma < 1e-6) return 1.0;
        // Only the horizontal part is projected while the full length divides, so tilting the axis
        // lowers pickup. An axis lying along the heading gives 1, and a perpendicular one gives 0,
        // which the caller then raises to its floor.
        return Math.abs(ax * ux + ay * uy) / norma;
    }

    /* ---------------------------- movimento -------------------------------- */

    private void acelerometro(float[] valores, long t) {
        // The first sample only seeds gravity and starts the calm timer and the window, with
        // nothing measured.
        if (!temGravidade) {
            System.arraycopy(valores, 0, gravidade, 0, 3);
            temGravidade = true;
            calmoDesde = t;
            inicioJanela = t;
            return;
        }
        // filtro passa-alta: a componente lenta é gravidade, o resto é a mão
        final float a = 0.9f;
        // With a = 0.9, each sample moves the gravity estimate 10% toward itself.
        for (int i = 0; i < 3; i++) gravidade[i] = gravidade[i] * a + valores[i] * (1 - a);
        double dx = valores[0] - gravidade[0];
        double dy = valores[1] - gravidade[1];
        double dz = valores[2] - gravidade[2];
        double linear = Math.sqrt(dx * dx + dy * dy + dz * dz);

        somaQuad += linear * linear;
        amostras++;
        if (t - inicioJanela >= 2000) {     // janela de 2 s para o valor eficaz
            double eficaz = Math.sqrt(somaQuad / Math.max(1, amostras));
            // Maps the window's RMS into 0 to 1: 0.6 gives 0, 2.6 gives 1 and 1.6 gives 0.5.
            amb.movimento = (float) Math.max(0.0, Math.min(1.0, (eficaz - 0.6) / 2.0));
            somaQuad = 0.0;
            amostras = 0;
            inicioJanela = t;
        }

        // A sample below 1.0 counts as calm and starts the calm timer if it is not already
        // running.
        if (linear < 1.0) {
            if (calmoDesde == 0L) calmoDesde = t;
            return;
        }
        if (linear > 3.0) {
            // pancada com o aparelho parado
            boolean parado = calmoDesde != 0L && (t - calmoDesde) >= 80 && (t - ultimaPancada) > 400;
            if (parado && amb.movimento < 0.5f) {
                ultimaPancada = t;
                // Strength grows linearly from 3 to 13: for example, a linear value of 8 gives
                // 0.5.
                amb.pancada((float) Math.max(0.0, Math.min(1.0, (linear - 3.0) / 10.0)));
            }
            // Every strong sample ends the calm spell whether or not it was reported, so a burst
            // of hits yields at most one tap.
            calmoDesde = 0;
        } else {
            // Medium samples between 1 and 3 also break calm, so a tap must follow truly still
            // readings.
            calmoDesde = 0;
        }
    }
}
