/*
 * Tracks the device's media sessions per package, measures how long each item actually plays, and
 * asks the announcer to speak the time once enough items have been heard or a long item has played
 * long enough. Session lists arrive through atualizarSessoes, each controller gets a callback
 * delivered on the main-thread handler, and every change ends in reavaliar, which reschedules the
 * long-item check, arms or cancels the idle alarm and reapplies sound effects. All per-package
 * state lives in the estados map and is touched only under the instance lock. ligar must run
 * before sessions are accepted; desligar undoes everything so a later ligar starts over.
 */
package com.fenrelor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Núcleo do app: acompanha as sessões de mídia, conta os itens ouvidos e decide quando anunciar a
 * hora. Uma única instância por processo.
 */
final class Nucleo {

    /** Janela em que uma nova troca de metadado é tratada como repique do mesmo item. */
    private static final long ANTIRREPIQUE_MS = 800L;

    /** Sem reprodução por este tempo, o núcleo se desliga sozinho. */
    private static final long OCIOSIDADE_MS = 15 * 60 * 1000L;
    /** Ação do PendingIntent do alarme de ociosidade. */
    private static final String ACAO_OCIOSO = "com.fenrelor.OCIOSO";
    private static final String TAG = "FenreLor";

    /**
     * Lazily created singleton; get is synchronized so concurrent first calls still build a single
     * instance.
     */
    private static Nucleo instancia;

    static synchronized Nucleo get(Context ctx) {
        // Keeps the application context rather than the caller's, so the long-lived instance holds
        // no activity or service.
        if (instancia == null) instancia = new Nucleo(ctx.getApplicationContext());
        return instancia;
    }

    /**
     * Optional sink for user messages, set through tela(); it may be null when no screen is
     * attached.
     */
    interface Tela {
        /** Mostra um aviso ao usuário. */
        void aviso(String mensagem);
    }

    private final Context ctx;
    private final Prefs prefs;
    private final Anunciador anunciador;
    private final MotorSom som;
    /** Contexto sonoro usado pelo motor de som. */
    private final Ambiente ambiente = new Ambiente();

    /**
     * Main-looper handler: controller callbacks and the long-item task run on this thread, and
     * desligar clears everything posted through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Estado de cada player acompanhado, por pacote. */
    private final Map<String, Estado> estados = new HashMap<>();

    private volatile Tela tela;
    /**
     * Volatile so ligado() can be read without the lock; it is written only inside the
     * synchronized ligar and desligar.
     */
    private volatile boolean ligado = false;
    /** Se a escuta do EscutaService está ativa. */
    private volatile boolean escutaLigada = false;
    /**
     * True while tarefaLongo is posted; cleared whenever the task is removed or starts running.
     */
    private boolean agendamentoLongoAtivo = false;

    private Nucleo(Context ctx) {
        this.ctx = ctx;
        this.prefs = new Prefs(ctx);
        this.anunciador = new Anunciador(ctx);
        this.som = new MotorSom(ctx, ambiente);
        // Audio failures go both to the foreground notification text and, if a screen is attached,
        // to that screen; the volatile tela is read once into t so a concurrent tela(null) cannot
        // cause a call on null.
        som.ouvinte(new MotorSom.Ouvinte() {
            @Override public void falhou(String mensagem) {
                PrimeiroPlanoService.aviso(mensagem);
                Tela t = tela;
                if (t != null) t.aviso(mensagem);
            }
        });
    }

    void tela(Tela t) { this.tela = t; }

    Prefs prefs() { return prefs; }
    Anunciador anunciador() { return anunciador; }
    MotorSom som() { return som; }

    boolean ligado() { return ligado; }
    boolean escutaLigada() { return escutaLigada; }
    void escutaLigada(boolean valor) { this.escutaLigada = valor; }

    /** Liga o núcleo: sobe o serviço em primeiro plano e pede a religação da escuta. */
    synchronized void ligar() {
        // A second call while already on does nothing.
        if (ligado) return;
        ligado = true;
        // The idle receiver is registered before the idle alarm can be set below, so the broadcast
        // always has a receiver.
        registrarReceptorOcioso();
        PrimeiroPlanoService.ligar(ctx);
        EscutaService.pedirReligacao(ctx);
        // Sem reforço de volume, começa contando o tempo para o encerramento por ociosidade.
        if (prefs.volumeNivel() > 0) cancelarOcioso(); else agendarOcioso();

        // Seeds the sound context with the saved day or night period before the effects are
        // applied.
        ambiente.periodo(prefs.periodo());
        // Power-up passes forcar=true, unlike the routine reevaluations that pass false.
        atualizarEfeitos(true);
        Log.i(TAG, "ligado");
    }

    /** Desliga tudo: para o som, solta as sessões e encerra o serviço. */
    synchronized void desligar() {
        // Returns early when already off, so a repeated call or a late idle broadcast has no
        // effect.
        if (!ligado) return;
        // Cleared first so reavaliar, disparar and the long-item task, which all check it, stop
        // acting.
        ligado = false;
        // Removes every runnable and message posted through this handler, including a pending
        // long-item check.
        handler.removeCallbacksAndMessages(null);
        agendamentoLongoAtivo = false;
        cancelarOcioso();
        som.encerrar();
        PrimeiroPlanoService.aviso(null);
        // Each controller callback is unregistered before the map is cleared, so no released
        // controller keeps calling in.
        for (Estado e : estados.values()) desregistrar(e);
        estados.clear();
        if (receptorOcioso != null) {
            // Unregistering may throw if the receiver is already gone; the error is ignored and
            // the field reset so the next ligar registers a fresh receiver.
            try { ctx.unregisterReceiver(receptorOcioso); } catch (Throwable ignore) {}
            receptorOcioso = null;
        }
        EscutaService.desvincular();
        // The service is stopped last, after the notification text was reset to its default.
        PrimeiroPlanoService.desligar(ctx);
        Log.i(TAG, "desligado");
    }

    // ---------- sessões de mídia ----------

    /**
     * Recebe a lista atual de sessões e passa a acompanhá-la: registra quem apareceu, solta quem
     * sumiu.
     */
    synchronized void atualizarSessoes(List<MediaController> sessoes) {
        // Session lists are ignored while off, so nothing gets registered outside a ligar/desligar
        // cycle.
        if (!ligado) return;

        // Packages present in this list; anything tracked but missing from it is released below.
        List<String> vistos = new ArrayList<>();
        if (sessoes != null) {
            for (MediaController ctrl : sessoes) {
                String pacote = ctrl.getPackageName();
                if (pacote == null) continue;
                vistos.add(pacote);
                Estado e = estados.get(pacote);
                // Re-registers when the package is new, was released, or now has a different
                // session token; an unchanged token keeps the existing state, counters and
                // stopwatch.
                if (e == null || e.ctrl == null || !e.ctrl.getSessionToken().equals(ctrl.getSessionToken())) {
                    if (e != null) desregistrar(e);
                    registrar(pacote, ctrl);
                }
            }
        }
        // Gathered into a separate list first, because removing from estados while iterating its
        // keySet would throw ConcurrentModificationException.
        List<String> mortos = new ArrayList<>();
        for (String pacote : estados.keySet()) if (!vistos.contains(pacote)) mortos.add(pacote);
        for (String pacote : mortos) {
            Estado e = estados.remove(pacote);
            if (e != null) desregistrar(e);
        }
        // Reschedules timers and effects for the new set of sessions.
        reavaliar();
    }

    /**
     * Creates fresh state for one package, subscribes to its metadata, playback and destroy events
     * on the main handler, then seeds the state from the controller's current values.
     */
    private void registrar(final String pacote, MediaController ctrl) {
        Estado e = new Estado();
        e.ctrl = ctrl;
        e.cb = new MediaController.Callback() {
            @Override public void onMetadataChanged(MediaMetadata md) { aoMudarMetadados(pacote, md); }
            @Override public void onPlaybackStateChanged(PlaybackState st) { aoMudarEstado(pacote, st); }
            // Delivered on the handler without the lock, so it takes the instance lock itself
            // before removing the package.
            @Override public void onSessionDestroyed() {
                synchronized (Nucleo.this) {
                    Estado morto = estados.remove(pacote);
                    if (morto != null) desregistrar(morto);
                    reavaliar();
                }
            }
        };
        estados.put(pacote, e);
        ctrl.registerCallback(e.cb, handler);

        // Estado inicial, sem contar isso como troca de item.
        MediaMetadata md = ctrl.getMetadata();
        if (md != null) {
            // Seeding chaveItem means a first onMetadataChanged for the item already playing
            // matches the key and is not counted as an item change.
            e.chaveItem = chaveDe(md);
            e.duracaoItemMs = md.getLong(MediaMetadata.METADATA_KEY_DURATION);
        }
        PlaybackState st = ctrl.getPlaybackState();
        // Only STATE_PLAYING counts as playing; paused, buffering or stopped sessions accumulate
        // no listening time.
        e.tocando = st != null && st.getState() == PlaybackState.STATE_PLAYING;
        // Starts the stopwatch now, so time played before registration is never credited.
        e.marcaTempo = SystemClock.elapsedRealtime();
        Log.i(TAG, "acompanhando sessao de " + pacote);
    }

    /**
     * Unregisters the callback, ignoring failures from a dead controller, and nulls both
     * references; a null ctrl makes the next atualizarSessoes register the package again.
     */
    private void desregistrar(Estado e) {
        try {
            if (e.ctrl != null && e.cb != null) e.ctrl.unregisterCallback(e.cb);
        } catch (Throwable ignore) {}
        e.ctrl = null;
        e.cb = null;
    }

    /**
     * acumular runs before the flag changes so the elapsed interval is credited under the old
     * state: playing to paused credits the time, paused to playing credits nothing and only
     * restarts the mark.
     */
    private synchronized void aoMudarEstado(String pacote, PlaybackState st) {
        Estado e = estados.get(pacote);
        if (e == null) return;
        acumular(e);
        e.tocando = st != null && st.getState() == PlaybackState.STATE_PLAYING;
        reavaliar();
    }

    /**
     * Troca de metadado: nem toda troca é troca de item. Repiques dentro de ANTIRREPIQUE_MS só
     * atualizam a chave; uma troca real conta o item anterior se ele foi ouvido o bastante.
     */
    private synchronized void aoMudarMetadados(String pacote, MediaMetadata md) {
        Estado e = estados.get(pacote);
        if (e == null) return;
        String titulo = tituloDe(md);
        if (TextUtils.isEmpty(titulo)) return; // nunca conta item sem título
        String chave = chaveDe(md);
        if (chave.equals(e.chaveItem)) return; // mesmo item: repique de metadado

        long agora = SystemClock.elapsedRealtime();
        // Example: a key change 500 ms after the last real change only records the new key; one
        // arriving 900 ms after goes on as a real item change.
        if (agora - e.trocaMaisRecente < ANTIRREPIQUE_MS) {
            e.chaveItem = chave;               // repique logo em seguida: ignora
            return;
        }
        e.trocaMaisRecente = agora;
        acumular(e);                            // 1) fecha a conta do item que terminou

        // Listening time of the finished item, read after acumular credited its last interval and
        // before the reset below.
        long ouvidoAgora = e.ouvidoNoItemMs;
        e.chaveItem = chave;                    // 2) começou um item novo
        // The duration is 0 when the player does not supply it; the long-item logic treats 0 or
        // less as unknown.
        e.duracaoItemMs = md.getLong(MediaMetadata.METADATA_KEY_DURATION);
        e.ouvidoNoItemMs = 0L;                  // 3) zera o tempo do item
        // A new item also restarts the long-item timer, so a long item's interval is counted from
        // its own start.
        e.desdeAnuncioMs = 0L;

        // With the fixed settings (30 s threshold, quantity 1): an item heard for 45 s counts and
        // fires at once; one skipped after 20 s is not counted and the counter stays as it was.
        if (ligado && ouvidoAgora >= prefs.limiarSegundos() * 1000L) { // 4) se contou, anota e dispara
            e.contador++;
            Log.d(TAG, "item contado (" + (ouvidoAgora / 1000) + " s), contador=" + e.contador);
            // The counter is reset before disparar, so it restarts even when disparar declines
            // because the announcer is busy or spoken time is disabled.
            if (e.contador >= prefs.quantidade()) {
                e.contador = 0;
                disparar();
            }
        }
        reavaliar();
    }

    /** Soma ao cronômetro o tempo decorrido desde a última amostra, se estava tocando. */
    private void acumular(Estado e) {
        // Example: mark at 10 000, now 70 000, playing, so 60 000 ms is added to both counters. If
        // not playing or no mark exists nothing is added; either way the mark moves to now, so no
        // interval is credited twice.
        long agora = SystemClock.elapsedRealtime();
        if (e.tocando && e.marcaTempo > 0) {
            long dt = agora - e.marcaTempo;
            // Teto de 6 h: intervalos maiores são descartados.
            if (dt > 0 && dt < 6L * 60 * 60 * 1000) {
                e.ouvidoNoItemMs += dt;
                e.desdeAnuncioMs += dt;
            }
        }
        e.marcaTempo = agora;
    }

    /** Reagenda a checagem de itens longos, o encerramento por ociosidade e os efeitos de som. */
    private void reavaliar() {
        // All callers are synchronized methods or the locked task, so the lock is already held
        // here.
        if (!ligado) return;
        // The earlier schedule is dropped so at most one long-item check is ever pending.
        handler.removeCallbacks(tarefaLongo);
        agendamentoLongoAtivo = false;
        boolean peloMenos1Tocando = false;
        long melhorEspera = Long.MAX_VALUE;

        for (Estado e : estados.values()) {
            if (!e.tocando) continue;
            peloMenos1Tocando = true;
            // A playing session still counts against idleness when long-item announcements are
            // off; it only skips scheduling.
            if (!prefs.fenreLor() || !prefs.videosLongos()) continue;

            long espera = esperaAteProximaDecisao(e);
            // -1 means this item needs no check; the earliest wait across all playing sessions
            // wins.
            if (espera >= 0) melhorEspera = Math.min(melhorEspera, espera);
        }

        if (melhorEspera != Long.MAX_VALUE) {
            agendamentoLongoAtivo = true;
            // The 50 ms margin makes the task run just after the computed deadline rather than
            // just before it.
            handler.postDelayed(tarefaLongo, melhorEspera + 50L);
        }

        // Sem nada tocando e sem reforço de volume, agenda o encerramento por ociosidade.
        if (!peloMenos1Tocando && prefs.volumeNivel() <= 0) agendarOcioso();
        else cancelarOcioso();

        // Effects are reapplied unforced after every change, since whether a listed player is
        // playing may have flipped.
        atualizarEfeitos(false);
    }

    /** Checagem de itens longos: anuncia quando passou o intervalo desde o último anúncio. */
    private final Runnable tarefaLongo = new Runnable() {
        @Override public void run() {
            // Runs on the handler, so it takes the instance lock itself.
            synchronized (Nucleo.this) {
                agendamentoLongoAtivo = false;
                if (ligado && prefs.videosLongos()) {
                    for (Estado e : estados.values()) {
                        if (!e.tocando) continue;
                        // Brings the counters up to now before they are compared with the
                        // interval.
                        acumular(e);
                        // Long means a stated duration above 10 min (600 000 ms), or no duration
                        // and more than 10 min already heard.
                        boolean longo = e.duracaoItemMs > Prefs.LIMIAR_VIDEO_LONGO_MIN * 60_000L
                                || (e.duracaoItemMs <= 0
                                    && e.ouvidoNoItemMs > Prefs.LIMIAR_VIDEO_LONGO_MIN * 60_000L);
                        // With quantity 1 and 4 min per song the interval is 240 000 ms, so a 30
                        // min video announces about every 4 min of playback; the loop stops after
                        // one announcement because disparar resets desdeAnuncioMs for every
                        // session.
                        if (longo && e.desdeAnuncioMs >= intervaloLongo()) {
                            disparar();
                            break;
                        }
                    }
                }
                // Reschedules for the next interval whether or not an announcement was made.
                reavaliar();
            }
        }
    };

    /** Espera até a próxima checagem deste item; -1 = item curto de duração conhecida, sem checagem. */
    private long esperaAteProximaDecisao(Estado e) {
        // Example: a 20 min item with 90 s since the last announcement gives 240 000 − 90 000 =
        // 150 000 ms; an overdue item clamps to 0 so the task runs right away.
        if (e.duracaoItemMs > Prefs.LIMIAR_VIDEO_LONGO_MIN * 60_000L) {
            // Item longo: conta o tempo desde o último anúncio.
            return Math.max(0, intervaloLongo() - e.desdeAnuncioMs);
        }
        if (e.duracaoItemMs <= 0) {
            // Duração desconhecida: só vira item longo depois de ouvido além do limiar.
            if (e.ouvidoNoItemMs < Prefs.LIMIAR_VIDEO_LONGO_MIN * 60_000L) {
                // Example: unknown duration with 7 min heard gives 3 min until it qualifies as
                // long, when the next run reconsiders it.
                return Prefs.LIMIAR_VIDEO_LONGO_MIN * 60_000L - e.ouvidoNoItemMs;
            }
            return Math.max(0, intervaloLongo() - e.desdeAnuncioMs);
        }
        return -1; // item curto conhecido: a contagem por item dá conta
    }

    /** Intervalo entre anúncios em itens longos. */
    private long intervaloLongo() {
        // With the fixed quantity: 1 × 4 × 60 000 = 240 000 ms.
        return prefs.quantidade() * Prefs.MINUTOS_POR_MUSICA * 60_000L;
    }

    // ---------- encerramento por ociosidade ----------

    private BroadcastReceiver receptorOcioso;

    /**
     * The null check keeps repeated calls from adding a second receiver; desligar unregisters it
     * and resets the field.
     */
    private void registrarReceptorOcioso() {
        if (receptorOcioso != null) return;
        receptorOcioso = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // Runs on the main thread; desligar takes the lock and returns at once if the core
                // is already off.
                Log.i(TAG, "quinze minutos sem reproducao: encerrando");
                desligar();
            }
        };
        IntentFilter f = new IntentFilter(ACAO_OCIOSO);
        // From API 33 a receiver registered at run time must state whether it is exported; this
        // one is not.
        if (Build.VERSION.SDK_INT >= 33) {
            // O receptor só recebe o alarme do próprio app.
            ctx.registerReceiver(receptorOcioso, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(receptorOcioso, f);
        }
    }

    /**
     * Cancels and then sets again, so each call moves the deadline to 15 minutes from now;
     * ELAPSED_REALTIME does not wake the device and set() is inexact, so firing may come late.
     */
    private void agendarOcioso() {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        try {
            am.cancel(pendenteOcioso());
            am.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + OCIOSIDADE_MS, pendenteOcioso());
        } catch (Throwable t) {
            // A failure is only logged, and the core keeps running without the idle timeout.
            Log.w(TAG, "nao consegui agendar o encerramento por ociosidade", t);
        }
    }

    private void cancelarOcioso() {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        try { am.cancel(pendenteOcioso()); } catch (Throwable ignore) {}
    }

    /**
     * Built the same way on every call, so cancel and set always refer to one matching
     * PendingIntent; setPackage limits delivery to this app.
     */
    private PendingIntent pendenteOcioso() {
        Intent i = new Intent(ACAO_OCIOSO).setPackage(ctx.getPackageName());
        return PendingIntent.getBroadcast(ctx, 21, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Anuncia a hora e zera o tempo desde o último anúncio de cada player. */
    private void disparar() {
        // Declines while off, while spoken time is disabled or while an announcement is already
        // playing; desdeAnuncioMs is then left as it was.
        if (!ligado || !prefs.fenreLor() || anunciador.estaOcupado()) return;
        // Reset for every player, not only the triggering one, so another long item does not
        // announce right after this one.
        for (Estado e : estados.values()) e.desdeAnuncioMs = 0L;
        anunciador.anunciar();
    }

    /** Anuncia a hora sob pedido, sem as checagens de disparar(). */
    synchronized void falarAgora() {
        // Resetting the timers keeps a long-item check from repeating the announcement right after
        // this requested one.
        for (Estado e : estados.values()) e.desdeAnuncioMs = 0L;
        anunciador.anunciar();
    }

    // ---------- ambiente + efeitos ----------

    /** Aplica ao motor de som o filtro de rádio OM, o nível de volume e a qualidade atuais. */
    private void atualizarEfeitos(boolean forcar) {
        // The filter needs the core on, the option enabled and a listed player playing; the volume
        // level drops to 0 while off.
        som.aplicar(ligado && prefs.radioOm() && playerTocando() /* filtro só com o player no ar */,
                    ligado ? prefs.volumeNivel() : 0, prefs.qualidade(), forcar);
    }

    /** Algum dos players conhecidos está registrado e tocando. */
    private boolean playerTocando() {
        // Only the packages in Prefs.PLAYERS count; other apps playing do not enable the filter.
        for (String pacote : Prefs.PLAYERS) {
            Estado e = estados.get(pacote);
            if (e != null && e.tocando) return true;
        }
        return false;
    }

    /** Mexeu nas preferências: limpa erro antigo de áudio e reaplica tudo. */
    synchronized void preferenciasMudaram() {
        // Uma falha anterior não impede uma nova tentativa.
        som.permitirNovaTentativa();
        // Runs even while off, so a stale error is gone by the next time the core is turned on.
        PrimeiroPlanoService.aviso(null); // limpa o aviso da notificação
        if (!ligado) return;
        // Reloads the period, reapplies effects forced, then reschedules, since the settings
        // affect long-item behaviour and idleness.
        ambiente.periodo(prefs.periodo());
        atualizarEfeitos(true);
        reavaliar();
    }

    // ---------- metadados ----------

    private static String tituloDe(MediaMetadata md) {
        // Falls back from TITLE to DISPLAY_TITLE; an empty result means no title, which
        // aoMudarMetadados refuses to count.
        if (md == null) return "";
        CharSequence t = md.getText(MediaMetadata.METADATA_KEY_TITLE);
        if (t == null) t = md.getText(MediaMetadata.METADATA_KEY_DISPLAY_TITLE);
        return t == null ? "" : t.toString();
    }

    /**
     * Identidade do item: o MEDIA_ID quando houver; sem ele, título, artista e duração.
     */
    private static String chaveDe(MediaMetadata md) {
        // Null metadata gives an empty key.
        if (md == null) return "";
        // 1) ID explícito → identidade do item.
        String mediaId = md.getString(MediaMetadata.METADATA_KEY_MEDIA_ID);
        if (!TextUtils.isEmpty(mediaId)) return "id:" + mediaId;
        // 2) sem ID, usar título+artista+duração
        CharSequence artista = md.getText(MediaMetadata.METADATA_KEY_ARTIST);
        long duracao = md.getLong(MediaMetadata.METADATA_KEY_DURATION);
        // Example: title "A", no artist, 180 000 ms gives "A||180000"; a missing duration gives 0,
        // and the "id:" prefix above keeps ID keys apart from these.
        return tituloDe(md) + "|" + (artista == null ? "" : artista) + "|" + duracao;
    }

    // ---------- estado por player ----------

    /** Estado acompanhado de um player, um por pacote. */
    private static final class Estado {
        /**
         * Null after desregistrar; atualizarSessoes then treats the package as needing
         * registration.
         */
        MediaController ctrl;
        MediaController.Callback cb;

        /**
         * chaveItem identifies the current item; contador counts qualifying items since the last
         * trigger.
         */
        String chaveItem = ""; int contador = 0;
        /**
         * marcaTempo is the elapsedRealtime of the last sample, with 0 meaning no sample yet.
         */
        long duracaoItemMs = 0; boolean tocando = false; long marcaTempo = 0;
        /**
         * ouvidoNoItemMs is playing time in the current item; desdeAnuncioMs is playing time since
         * the last announcement, which any announcement resets for all players.
         */
        long ouvidoNoItemMs = 0; long desdeAnuncioMs = 0;
        /**
         * Elapsed time of the last real item change, used for the 800 ms debounce.
         */
        long trocaMaisRecente = 0;
    }
}
