/*
 * Speaks the time from raw PCM assets on a background thread. It waits until just before a block
 * start. It then asks for ducking audio focus, plays the jingle and predicts when the speech will
 * start on the wall clock. That instant picks the hour/minute pair, and the matching clips follow
 * in the same stream with a silent tail. Finally it waits for playback to end. An atomic flag
 * admits one announcement at a time. The track and the audio focus are always released, even when
 * the announcement is aborted.
 */
package com.fenrelor;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Anuncia a hora em voz: a vinheta seguida das locuções da hora e do minuto,
 * lidas dos assets em PCM 16 bits mono.
 */
final class Anunciador {

    private static final String TAG = "FenreLor";

    /** Pausa entre pedir o foco de áudio e começar a tocar. */
    private static final int ANTECIPACAO_ATENUAR_MS = 180;

    /** Folga para a latência de arranque da saída de áudio. */
    private static final int MARGEM_LATENCIA_MS = 350;

    /** Silêncio escrito depois das palavras. */
    private static final int RABICHO_MS = 500;

    private final Context ctx;
    private final AudioManager am;

    /** Um anúncio de cada vez. */
    private final AtomicBoolean ocupado = new AtomicBoolean(false);

    private volatile String ultimo = "";

    /** A vinheta, lida uma vez. */
    private byte[] vinheta;

    Anunciador(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        this.am = (AudioManager) this.ctx.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean estaOcupado() {
        return ocupado.get();
    }

    String ultimoAnuncio() {
        return ultimo;
    }

    /**
     * Dispara um anúncio numa thread própria; não bloqueia quem chama. Ignorado
     * se já houver um em curso.
     */
    void anunciar() {
        // The atomic check-and-set is the only gate. The finally block in run clears it, so the
        // next call is admitted even after a failure.
        if (!ocupado.compareAndSet(false, true)) {
            Log.d(TAG, "anuncio ignorado: ja ha um em curso");
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    executar();
                } catch (Throwable e) {
                    Log.e(TAG, "falha no anuncio", e);
                } finally {
                    ocupado.set(false);
                }
            }
        }, "anuncio");
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    private void executar() {
        byte[] vinheta = carregarVinheta();
        if (vinheta == null) return;

        // espera pelo início do bloco, contando com a vinheta, a antecipação e a latência
        long ateOBloco = Relogio.inicioDoBloco(System.currentTimeMillis(),
                Duracoes.VINHETA_MS + ANTECIPACAO_ATENUAR_MS + MARGEM_LATENCIA_MS) - System.currentTimeMillis();
        if (ateOBloco > 0) dormir(ateOBloco);

        AudioFocusRequest foco = pedirFoco();
        // The pause gives other players time to duck before the jingle starts.
        dormir(ANTECIPACAO_ATENUAR_MS);

        AudioTrack track = null;
        try {
            int bufMin = AudioTrack.getMinBufferSize(Duracoes.SR, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // The buffer holds the whole jingle plus SR bytes (half a second of 16-bit mono).
            // Because of that, the write before play fits in a stream-mode track without blocking
            // on a full buffer.
            int buffer = Math.max(bufMin * 2, vinheta.length + Duracoes.SR);
            AudioAttributes atr = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            track = new AudioTrack.Builder()
                    .setAudioAttributes(atr)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(Duracoes.SR)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(buffer)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            track.write(vinheta, 0, vinheta.length);
            track.play();
            // instante em que a fala começa, logo a seguir à vinheta
            long inicioDaFala = preverInicioDaFala(track, Duracoes.VINHETA);
            // The pair is chosen from the predicted speech start, not from the current time. This
            // keeps the spoken time matched to when it is heard. A null pair aborts, and the
            // finally block still stops the jingle and drops focus.
            Par par = Relogio.escolherPar(inicioDaFala);
            if (par == null) {
                Log.w(TAG, "anuncio abortado: horario incoerente");
                return;
            }
            // Asset names are zero-padded to two digits. For example, hour 7 and minute 5 read
            // a/h07.raw and a/m05.raw.
            byte[] hora = ler("h" + dois(par.hora));
            byte[] minuto = ler("m" + dois(par.minuto));
            if (hora == null || minuto == null) {
                Log.w(TAG, "anuncio abortado: locucao ausente");
                return;
            }

            track.write(hora, 0, hora.length);
            track.write(minuto, 0, minuto.length);
            // 500 × 32000 × 2 / 1000 = 32000 bytes, which is 16000 samples, or half a second of
            // 16-bit mono silence.
            byte[] silencio = new byte[RABICHO_MS * Duracoes.SR * 2 / 1000];
            track.write(silencio, 0, silencio.length);

            // total em amostras (2 bytes cada)
            int espera = (vinheta.length + hora.length + minuto.length + silencio.length) / 2;
            esperarFim(track, espera);

            ultimo = par.toString();
            Log.i(TAG, "anunciado " + par);
        } finally {
            if (track != null) {
                try {
                    track.stop();
                } catch (Throwable t) {
                }
                try {
                    track.release();
                } catch (Throwable t) {
                }
            }
            // Focus is released after the track is stopped. pedirFoco may return null, and
            // largarFoco ignores that case.
            largarFoco(foco);
        }
    }

    /**
     * Estima, em milissegundos de System.currentTimeMillis, quando o frame
     * {@code frameDaFala} sai pelo altifalante. Usa o timestamp do AudioTrack;
     * sem ele, a posição de reprodução; sem nenhum dos dois em 400 ms, a
     * duração da vinheta.
     */
    private static long preverInicioDaFala(AudioTrack track, int frameDaFala) {
        AudioTimestamp ts = new AudioTimestamp();
        long limite = SystemClock.elapsedRealtime() + 400;
        while (SystemClock.elapsedRealtime() < limite) {
            if (track.getTimestamp(ts) && ts.nanoTime > 0) {
                // The timestamp pairs a frame with its presentation time in System.nanoTime. The
                // remaining frames are converted at 32000 Hz and added to that time. The offset
                // from System.nanoTime now is then moved onto currentTimeMillis. For example, with
                // 1000 frames played and 43248 targeted, 42248 frames remain, which is 1320 ms.
                long frameAte = frameDaFala - ts.framePosition;
                long nsAte = (frameAte * 1_000_000_000L) / Duracoes.SR;
                long tAgora = ts.nanoTime + nsAte;
                return System.currentTimeMillis() + (tAgora - System.nanoTime()) / 1_000_000;
            }
            // The head position carries no time of its own, so the remaining frames are counted
            // from now.
            int pos = track.getPlaybackHeadPosition();
            if (pos > 0) {
                long frameAte = frameDaFala - pos;
                return System.currentTimeMillis() + (frameAte * 1000L) / Duracoes.SR;
            }
            dormir(5);
        }
        // The fallback assumes the whole jingle is still ahead, about 1351 ms from now.
        return System.currentTimeMillis() + (Duracoes.VINHETA * 1000L) / Duracoes.SR;
    }

    private AudioFocusRequest pedirFoco() {
        try {
            AudioAttributes a = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            AudioFocusRequest req = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(a)
                    .setWillPauseWhenDucked(false)
                    .build();
            am.requestAudioFocus(req);
            return req;
        } catch (Throwable t) {
            Log.w(TAG, "nao foi possivel pedir foco de audio", t);
            return null;
        }
    }

    private void largarFoco(AudioFocusRequest req) {
        if (req == null) return;
        try {
            am.abandonAudioFocusRequest(req);
        } catch (Throwable t) {
        }
    }

    // ── ficheiros .raw dos assets ─────────────────────────────────────────────

    private synchronized byte[] carregarVinheta() {
        // A failed read leaves the field null, so the next announcement tries the asset again.
        if (vinheta == null) vinheta = ler("VHT");
        return vinheta;
    }

    private byte[] ler(String nome) {
        AssetManager am = ctx.getAssets();
        InputStream s = null;
        try {
            s = am.open("a/" + nome + ".raw");
            ByteArrayOutputStream out = new ByteArrayOutputStream(128 * 1024);
            byte[] buf = new byte[16 * 1024];
            int n;
            // The loop stops on -1 at end of stream. Any exception makes the method return null,
            // which the callers treat as a missing clip.
            while ((n = s.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Throwable t) {
            Log.e(TAG, "nao consegui ler a locucao " + nome, t);
            return null;
        } finally {
            if (s != null)
                try {
                    s.close();
                } catch (Throwable t) {
                }
        }
    }

    /**
     * Espera até a posição de reprodução chegar a {@code amostras}, com um
     * limite de tempo de segurança.
     */
    private static void esperarFim(AudioTrack track, int amostras) {
        // The time limit is the nominal playback length plus 1.5 s. If the head never reaches the
        // target, the method returns anyway, and the track is then stopped.
        long limite = SystemClock.elapsedRealtime() + (amostras * 1000L) / Duracoes.SR + 1500;
        while (SystemClock.elapsedRealtime() < limite) {
            if (track.getPlaybackHeadPosition() >= amostras) return;
            dormir(20);
        }
    }

    private static String dois(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    private static void dormir(long ms) {
        if (ms <= 0) return;
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it. The sleep simply ends
            // early.
            Thread.currentThread().interrupt();
        }
    }
}
