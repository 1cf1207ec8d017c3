/*
 * Keeps a DynamicsProcessing effect on the global output session (session 0), and optionally a
 * streaming AudioTrack of generated AM static, in the state the interface last requested. aplicar
 * and encerrar only record the wanted state (querSintonia, nivelVolume), and reconciliar then
 * creates or releases the effect, the static thread and the output-device listener. It reprograms
 * the curves only when the tracked active state differs from the wanted state. Any failure sets
 * bloqueado and falha, tears everything down, and reports each distinct message once on the main
 * thread until permitirNovaTentativa. The static thread shares dp with the main thread under
 * trava: it writes the post-EQ and the limiter, while the main thread writes the pre-EQ and the
 * compressor bands.
 */
package com.fenrelor;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.DynamicsProcessing;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Liga um DynamicsProcessing na sessão geral de áudio para aumentar o volume e,
 * com a sintonia ligada, toca um chiado de rádio OM num AudioTrack, moldado pelo
 * mesmo efeito conforme o ambiente lido pelos sensores.
 * Requer API 28.
 */
final class MotorSom {

    private static final String TAG = "FenreLor";

    /**
     * Priority passed to the DynamicsProcessing constructor when claiming the shared session;
     * whether control was obtained is checked afterwards with hasControl.
     */
    private static final int PRIORIDADE = 1000;

    /* Curva do compressor por nível de volume (0 a 3). */
    static final float[] VOL_LIMIAR = {0f, -22f, -26f, -34f};
    /**
     * Indexed by nivelVolume (0 to 3) like VOL_LIMIAR. At level 0 the ratio is 1, the threshold is
     * 0 and the gain is 0, so without sintonia the compressor leaves the sound unchanged.
     */
    static final float[] VOL_RAZAO = {1f, 2.5f, 4f, 10f};
    /** ganho de saída do compressor por nível de volume */
    static final float[] VOL_GANHO = {0f, 7f, 12f, 30f};
    /** ganho extra do compressor por nível de volume quando a sintonia está ligada */
    static final float[] VOL_GANHO_SINTONIA = {0f, 5f, 8f, 12f};

    /** realce entre 1,5 e 4,3 kHz no alto-falante do celular em volume alto, sem sintonia */
    static final float PRESENCA_DB = 3f;

    /** ajuste fixo da equalização final quando a sintonia está ligada */
    static final float[] TIMBRE_POS = {3f, 1f, 0f, -2f};

    /**
     * The 18 pre-EQ band cutoffs; configurar indexes both PRE_GANHOS arrays with the same b, so
     * both must keep this exact length.
     */
    static final float[] PRE_CORTES = {60f, 100f, 140f, 180f, 250f, 450f,
            900f, 1500f, 2000f, 2500f, 3000f, 3600f, 4300f, 5200f, 6500f, 9000f, 11500f, 20000f};
    /** pré-equalização da sintonia para saída externa e para o alto-falante do celular */
    static final float[] PRE_GANHOS_EXTERNO = {-30f, -13f, -1f, 7.5f, 7.5f, 5.5f,
            1.5f, 0f, -3f, -7f, -11f, -15f, -20f, -25f, -31f, -36f, -35f, -48f};
    /**
     * Compared with the external curve, this one cuts the low bands harder (for example −26 dB
     * instead of −13 dB at 100 Hz).
     */
    static final float[] PRE_GANHOS_CELULAR = {-30f, -26f, -20f, -14f, -7f, 5.5f,
            5f, 0f, -4f, -8f, -12f, -16f, -21f, -26f, -32f, -37f, -36f, -48f};
    /** frequências de corte das bandas do compressor */
    static final float[] MBC_CORTES = {200f, 500f, 1000f, 2000f, 4000f, 20000f};

    /**
     * Threshold and ratio are used only when sintonia is on; with it off, the VOL_* tables apply
     * instead.
     */
    static final float MBC_LIMIAR = -26f;
    static final float MBC_RAZAO = 4f;
    static final float MBC_JOELHO = 6f;
    /**
     * Attack and release apply in every case except volume above 0 without sintonia, where
     * bandaCompressor uses 3 ms and 120 ms.
     */
    static final float MBC_ATAQUE = 5f, MBC_RECUPERACAO = 200f, MBC_GANHO = 7f;

    /**
     * In the fixed volume limiter, LIM_RAZAO is passed both as the release time and as the ratio.
     */
    static final float LIM_ATAQUE = 0.5f, LIM_RAZAO = 30f;

    /**
     * Notifications are posted through handler, so falhou always runs on the main looper.
     */
    interface Ouvinte {
        /** CHAMADO na thread de interface p avisar q os efeitos nao funcionaram aqui */
        void falhou(String mensagem);
    }

    private final Ambiente amb;
    private final Sensores sensores;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Serializes access to dp between the main thread (configurar, soltarEfeito) and the Ruido
     * thread (moverDesvanecimento); it also lets Ruido see dp become null before using it.
     */
    private final Object trava = new Object();
    private final AudioManager am;

    private Ouvinte ouvinte;
    /**
     * Null whenever no effect is attached; set only by criarEfeitoEmUso and released only by
     * soltarEfeito.
     */
    private DynamicsProcessing dp;
    private Ruido ruido;

    /**
     * The wanted sintonia state, which can stay true for up to ATRASO_DESLIGAR_SINTONIA_MS after
     * the interface turns it off.
     */
    private boolean querSintonia;
    /**
     * Refreshed only while ouvindoSaidas is true; otherwise it keeps its last reading.
     */
    private boolean saidaExterna = false;
    private boolean curvaExterna = false;
    private boolean ouvindoSaidas = false;
    private int nivelVolume = 0;
    /**
     * Volatile because falha() may be read from a thread other than the one running reconciliar.
     */
    private volatile String falha;
    /**
     * The last message posted; avisarFalha skips a repeat of it so the listener is told once per
     * failure.
     */
    private String falhaAvisada;

    private int qualidade = 1;
    //estado da curva aplicada no efeito
    private boolean configSintonia = false;
    /**
     * Quality of the static that is playing now; −1 when none is playing, so the next reconciliar
     * with sintonia on always recreates it.
     */
    private int qualidadeAtiva = -1;
    /**
     * Set to −1 whenever the curve in dp is unknown, which forces the next reconciliar to call
     * configurar.
     */
    private int nivelAtivo = -1;
    private boolean curvaAtivaExterna = false;
    //deu erro; só tenta de novo depois de permitirNovaTentativa
    private boolean bloqueado = false;

    private static final String MSG_RECUSADO =
            "Este aparelho não aceita efeitos no som geral, então isto não funciona aqui.";
    private static final String MSG_TOMADO =
            "Outro aplicativo de efeitos de som tomou o controle do áudio, e os efeitos foram desligados.";
    private static final String MSG_OUTRO_APP =
            "Outro aplicativo de efeitos de som está no controle do áudio. Desligue aumentadores de volume e equalizadores e marque a caixa de novo.";
    private static final String MSG_RUIDO =
            "O sistema de áudio recusou o chiado da sintonia. Marque a caixa de novo para tentar outra vez.";

    /**
     * True while desligarSintonia is queued on handler; stops aplicar from queuing a second one.
     */
    private boolean desligamentoPendente = false;
    /** espera antes de desligar a sintonia */
    private static final long ATRASO_DESLIGAR_SINTONIA_MS = 2000L;

    /**
     * Runs on the main looper after the delay and turns sintonia off through the usual reconciliar
     * path.
     */
    private final Runnable desligarSintonia = new Runnable() {
        @Override
        public void run() {
            desligamentoPendente = false;
            querSintonia = false;
            reconciliar();
        }
    };

    /** refaz a curva quando a saída de áudio muda */
    private final AudioDeviceCallback ouvinteSaidas = new AudioDeviceCallback() {
        // Registered with handler, so these callbacks run on the main thread like the rest of the
        // state changes.
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] adicionados) {
            saidasMudaram();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removidos) {
            saidasMudaram();
        }
    };

    MotorSom(Context contexto, Ambiente ambiente) {
        am = (AudioManager) contexto.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        amb = ambiente;
        // The sensors are switched on and off only together with the static (iniciarRuido,
        // pararRuido).
        sensores = new Sensores(contexto, ambiente);
    }

    /**
     * aplicar and testar return early when this is false; the other entry points do not check it.
     */
    static boolean suportado() {
        return Build.VERSION.SDK_INT >= 28; // Android 9
    }

    /** true se o som sai por fone, Bluetooth, USB ou linha */
    boolean saidaExterna() {return saidaExterna;}

    /**
     * True from iniciarRuido until pararRuido, even if the thread has stopped on its own after a
     * write error.
     */
    boolean sintoniaTocando() {return ruido != null;}

    boolean volumeAtivo () {return dp != null && nivelVolume > 0;}

    String falha() {return falha;}

    /** libera o bloqueio deixado por uma falha */
    void permitirNovaTentativa() {
        // Does not call reconciliar itself; the effect comes back on the next aplicar.
        bloqueado = false;
        falha = null;
        falhaAvisada = null;
    }

    void ouvinte(Ouvinte novoOuvinte) {this.ouvinte = novoOuvinte;}

    /**
     * Reads ouvinte when the posted runnable runs, so a listener set after the failure still
     * receives the message.
     */
    private void avisarFalha() {
        final String msg = falha;
        if (msg == null || msg.equals(falhaAvisada))return;
        falhaAvisada = msg;
        handler.post(new Runnable() {
            @Override public void run() {
                Ouvinte o = ouvinte;
                if (o != null)o.falhou(msg);
            }
        });
    }
    //Estado novo da interface
    void aplicar(boolean novoLigado, int novoNivel, int novaQualidade,
                 boolean desligarJa) {
        // Clamps the level to the table range: 5 becomes 3, and −1 becomes 0.
        if (!suportado())return;
        qualidade = novaQualidade;
        nivelVolume = Math.max(0, Math.min(3, novoNivel));

        // Turning on cancels any pending delayed switch-off, so toggling quickly never cuts the
        // static.
        if (novoLigado) {
            cancelarDesligamento();
            querSintonia = true;
        } else if (querSintonia) {
            if (desligarJa) {
                cancelarDesligamento();
                querSintonia = false;
                //agenda um desligamento só se não tiver um
            } else if (!desligamentoPendente) {
                desligamentoPendente = true;
                handler.postDelayed(desligarSintonia,
                        ATRASO_DESLIGAR_SINTONIA_MS);
            } //o agendamento anterior continua valendo
        }
        // Runs even while a delayed switch-off is pending, so level and quality changes apply at
        // once.
        reconciliar();
    }

    /** desliga tudo na hora, sem esperar */
    void encerrar() {
        // Also cancels the delayed switch-off, so nothing runs after teardown and restarts the
        // path.
        cancelarDesligamento();
        querSintonia = false;
        nivelVolume = 0;
        reconciliar();
    }

    /** valida o efeito antes de gravar a caixa
     * null dá para ligar aqui, outra string diz por q não */
    String testar() {
        // The trial effect is always released in finally, even on success, so testing never leaves
        // an effect attached.
        if (!suportado())return "Isto requer Android 9 ou mais novo.";
        // A live dp means this class already owns the session, and a second instance would only
        // compete with it.
        if (dp != null)return null; //efeito que ta rodando é ele mesmo
        DynamicsProcessing temp = null;
        try {
            temp = criarEfeito();
            // The constructor worked but control went elsewhere, so another effect holds the
            // session.
            if (!temp.hasControl())return MSG_OUTRO_APP;
            return null;
        } catch (Throwable t) {
            Log.w(TAG, "efeito recusado no teste", t);
            return MSG_RECUSADO;
        } finally {
            if (temp != null) {try {temp.release(); } catch (Throwable ignore) {}}
        }
    }

    private void cancelarDesligamento() {
        handler.removeCallbacks(desligarSintonia);
        desligamentoPendente = false;
    }

    /** leva o efeito e o chiado ao estado pedido */
    private void reconciliar() {
        // bloqueado overrides the wanted state, and teardown stops the static before releasing the
        // effect its thread writes to.
        if ((!querSintonia && nivelVolume <= 0) || bloqueado) {
            pararRuido();
            soltarEfeito();
            pararDeOuvirSaidas();
            return;
        }

        // Registers only once, and reads saidaExterna before configurar uses it below.
        ouvirSaidas(); //acompanha as saídas enquanto o caminho do som estiver vivo
        boolean mudouQualidade = qualidade != qualidadeAtiva;
        // criarEfeitoEmUso has already blocked the path and reported the failure if it returns
        // false.
        if (dp == null && !criarEfeitoEmUso())return; // sem efeito não há o que ajustar

        if (querSintonia) {
            // Example: level 1→2 with the same quality keeps the static thread and only reruns
            // configurar(true); a quality change 1→2 goes on to recreate the static.
            if (ruido != null && !mudouQualidade) { //Sintonia + qualidade não mudou
                //manter o chiado e só ajustar a curva
                if (configSintonia && (nivelAtivo != nivelVolume ||
                        curvaAtivaExterna != saidaExterna)){
                    configurar(true);
                }
                return;
            }
            //sem chiado ou qualidade nova: recria o chiado com a curva da sintonia
            pararRuido();
            // The curve is applied before the static starts; if configurar fails, falharAgora has
            // already torn everything down, so the static is not started.
            if (configurar(true))iniciarRuido();
        } else {
            if (ruido != null)pararRuido();
            // Reprograms only when the curve in dp came from sintonia or was built for a different
            // level or output.
            if (configSintonia || nivelAtivo != nivelVolume || curvaAtivaExterna != saidaExterna)
                configurar(false);
        }
    }
    /** cria e liga o efeito; se der erro, bloqueia e avisa */
    private boolean criarEfeitoEmUso() {
        // Any Throwable is caught, including errors from the platform constructor. temp != null
        // means the effect was built but then lost control or failed to enable, which is reported
        // as MSG_OUTRO_APP; a failure inside the constructor is MSG_RECUSADO.
        DynamicsProcessing temp = null;
        Throwable erro;
        try {
            temp = criarEfeito();
            if (!temp.hasControl())throw new IllegalStateException("sem controle");
            temp.setControlStatusListener(new AudioEffect.OnControlStatusChangeListener() {
                @Override
                public void onControlStatusChange (AudioEffect effect, boolean controlado) {
                    if (!controlado) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {falharAgora(MSG_TOMADO, null);}
                        });
                    }
                }
            });
            if (temp.setEnabled(true) != AudioEffect.SUCCESS) {
                throw new IllegalStateException("efeito nao habilitou");
            }
            erro = null;
        }catch (Throwable t) {
            erro = t;
        } if (erro != null) {
            Log.w(TAG, "nao consegui ligar o efeito", erro);
            boolean ocupado = temp != null;
            if (temp != null) {try { temp.release(); } catch (Throwable ignore) {}}
            bloqueado = true;
            falha = ocupado ? MSG_OUTRO_APP : MSG_RECUSADO;
            avisarFalha();
            return false;
        } dp = temp;
        // nivelAtivo −1 also makes the non-sintonia branch of reconciliar call configurar on a
        // fresh effect.
        configSintonia = false; //efeito novo comeca sem curva nenhuma
        nivelAtivo = -1;
        falha = null;
        Log.i(TAG, "efeito no som geral ligado");
        return true;
    }

    /** solta o efeito da sessão geral */
    private void soltarEfeito() {
        if (dp == null)return;
        // Released under trava, so the Ruido thread is never inside a dp call at that moment;
        // afterwards it sees dp == null and leaves its loop.
        synchronized (trava) {try { dp.release(); } catch (Throwable ignore) {}}
        dp = null;
        configSintonia = false;
        nivelAtivo = -1;
        Log.i(TAG, "efeito no som geral desligado");
    }

    /** liga o chiado do zero */
    private boolean iniciarRuido() {
        // On failure it calls reconciliar, which is already running higher up the stack; because
        // bloqueado is now true, that call only tears down and does not recurse again.
        AudioTrack track;
        try {track = criarTrack();}
        catch (Throwable t) {
            Log.w(TAG, "AudioTrack do ruido recusado", t);
            bloqueado = true;
            falha = MSG_RUIDO;
            avisarFalha();
            reconciliar();
            return false;
        } qualidadeAtiva = qualidade;
        // The quality is recorded before the thread starts, and System.nanoTime gives each session
        // a different starting value for the generator.
        ruido = new Ruido(track, new GeradorOM(qualidade, System.nanoTime()));
        sensores.ligar();
        // Sensores are switched on before the thread starts, so its first lerAmbiente sees live
        // readings.
        ruido.comecar();
        Log.i(TAG, "sintonia OM ligada");
        return true;
    }

    /** para o chiado e espera a thread dele terminar */
    private void pararRuido() {
        Ruido velho = ruido;
        // ruido is cleared first, so sintoniaTocando and reconciliar treat the static as stopped
        // even if the join times out.
        ruido = null;
        qualidadeAtiva = -1;
        sensores.desligar();
        if (velho != null) {
            velho.terminarEEsperar();
            Log.i(TAG, "sintonia OM desligada");
        }
    }

    private void falharAgora(String msg, Throwable t) {
        if (t != null)Log.w(TAG, msg, t);
        falha = msg;
        bloqueado = true;
        avisarFalha();
        // With bloqueado set, reconciliar releases the static, the effect and the device listener.
        reconciliar();
    }

    private static DynamicsProcessing criarEfeito() {
        // Builder arguments in order: variant, 2 channels, pre-EQ on with 18 bands, compressor on
        // with 6 bands, post-EQ on with 4 bands, limiter on. The band counts here must match the
        // loops below and in configurar.
        DynamicsProcessing.Config cfg = new DynamicsProcessing.Config.Builder(
                DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, 2,
                true, PRE_CORTES.length, true, MBC_CORTES.length,
                true, GeradorOM.CORTES_BANDAS.length, true).build();
        //todas as bandas começam em 0 dB
        DynamicsProcessing.Eq pre = new DynamicsProcessing.Eq(true, true, PRE_CORTES.length);
        for (int b = 0; b < PRE_CORTES.length; b++)
            pre.setBand(b, new DynamicsProcessing.EqBand(true, PRE_CORTES[b], 0f));
        cfg.setPreEqAllChannelsTo(pre);

        DynamicsProcessing.Mbc mbc = new DynamicsProcessing.Mbc(true, true, MBC_CORTES.length);
        for (int b = 0; b < MBC_CORTES.length; b++)
            mbc.setBand(b, bandaCompressor(b, false, 0));
        cfg.setMbcAllChannelsTo(mbc);

        DynamicsProcessing.Eq pos = new DynamicsProcessing.Eq(true, true, GeradorOM.CORTES_BANDAS.length);
        for ( int b = 0; b < GeradorOM.CORTES_BANDAS.length; b++) {
            pos.setBand(b, new DynamicsProcessing.EqBand(true, GeradorOM.CORTES_BANDAS[b], 0f));
        } cfg.setPostEqAllChannelsTo(pos);
        // With distortion 0 this gives threshold −2 dB, release 20 ms and post-gain 0 dB.
        cfg.setLimiterAllChannelsTo(limitador(0f, false));
        cfg.setInputGainAllChannelsTo(0f);
        // Session 0 attaches the effect to the global output mix rather than to one player.
        return new DynamicsProcessing(PRIORIDADE, 0, cfg);
    }

    private static DynamicsProcessing.MbcBand bandaCompressor(int b, boolean sintoniaLigada,
                                                              int volume) {
        // Example without sintonia at level 2: threshold −26, ratio 4, gain 12, attack 3, release
        // 120. With sintonia at level 2: gain 8+7=15, threshold −26, ratio 4, attack 5, release
        // 200. The arguments after knee are noise gate −90, expander ratio 1 and pre-gain 0.
        boolean comUnidade = volume > 0 && !sintoniaLigada;
        float mbcLimiar, mbcRazao, mbcGanho;

        if (sintoniaLigada) {
            mbcGanho = VOL_GANHO_SINTONIA[volume] + MBC_GANHO;
            mbcLimiar = MBC_LIMIAR;
            mbcRazao = MBC_RAZAO;
        } else {
            mbcLimiar = VOL_LIMIAR[volume];
            mbcRazao = VOL_RAZAO[volume];
            mbcGanho = VOL_GANHO[volume];
        }
        return new DynamicsProcessing.MbcBand(true, MBC_CORTES[b],
                comUnidade ? 3f : MBC_ATAQUE, comUnidade ? 120f : MBC_RECUPERACAO, mbcRazao,
                mbcLimiar, MBC_JOELHO, -90f, 1f, 0f, mbcGanho);
    }

    /** unidade: limitador fixo do volume; senão a curva segue a distorção */
    private static DynamicsProcessing.Limiter limitador(float distorcao, boolean unidade) {
        // Fixed form: attack 0.5 ms, release 30 ms, ratio 30, threshold −1 dB, no post-gain.
        if (unidade) return new DynamicsProcessing.Limiter(true, true, 0,
                LIM_ATAQUE, LIM_RAZAO, LIM_RAZAO, -1f, 0f);
        return new DynamicsProcessing.Limiter(true, true, 0,
                LIM_ATAQUE, recuperacaoLimitador(distorcao), LIM_RAZAO,
                limiarLimitador(distorcao), ganhoLimitador(distorcao));
    }

    /** curva do limitador conforme a distorção */
    static float ganhoLimitador(float distorcao) {return distorcao * 4f;}
    /**
     * Example: distortion 0.5 gives threshold −6.5 dB, release 13 ms and post-gain 2 dB;
     * distortion 0 gives −2, 20 and 0.
     */
    static float limiarLimitador(float distorcao) {return -2f - distorcao * 9f;}
    static float recuperacaoLimitador(float distorcao) {return 20f - distorcao * 14f;}

    /** Aplica no efeito vivo a curva pedida agora, segurando a trava.
     * false: a curva não foi aplicada e o efeito foi desligado por falha. */
    private boolean configurar(boolean sintoniaLigada) {
        // Snapshots are taken so that the whole curve, and the active-state fields written below,
        // use one consistent level and output.
        final int volume = nivelVolume;
        final boolean externa = saidaExterna;

        Throwable erro;
        synchronized (trava) {
            try {
                float[] ganhosPre = externa ? PRE_GANHOS_EXTERNO : PRE_GANHOS_CELULAR;
                for (int b = 0; b < PRE_CORTES.length; b++) {
                    float ganho = 0f;
                    // Example: level 2 on the phone speaker without sintonia gives +3 dB to the
                    // 2000, 2500, 3000, 3600 and 4300 Hz bands; 1500 Hz is excluded by the strict
                    // comparison.
                    if (sintoniaLigada)ganho = ganhosPre[b];
                    else if (!externa && volume >= 2 && PRE_CORTES[b] > 1500f && PRE_CORTES[b] <= 4300f)
                        ganho = PRESENCA_DB;
                    dp.setPreEqBandAllChannelsTo(b, new DynamicsProcessing.EqBand(true, PRE_CORTES[b], ganho));
                }
                for(int b = 0; b < MBC_CORTES.length; b++)
                    dp.setMbcBandAllChannelsTo(b,bandaCompressor(b, sintoniaLigada, volume));
                //com o chiado tocando, a equalização final e o limitador ficam com o Ruido
                if (!sintoniaLigada || ruido == null) {
                    // Also runs with sintonia on when no static exists yet, which is the call from
                    // reconciliar just before iniciarRuido, so the post-EQ starts at TIMBRE_POS.
                    for (int b = 0; b < GeradorOM.CORTES_BANDAS.length; b++) {
                        dp.setPostEqBandAllChannelsTo(b,new DynamicsProcessing.EqBand(true, GeradorOM.CORTES_BANDAS[b],
                                sintoniaLigada ? TIMBRE_POS[b] : 0f));
                    }
                    // The fixed limiter is used only for volume without sintonia; otherwise the
                    // distortion-0 curve is used.
                    dp.setLimiterAllChannelsTo(limitador(0f, !sintoniaLigada && volume > 0));
                }
                configSintonia = sintoniaLigada;
                nivelAtivo = volume;
                curvaAtivaExterna = externa;
                curvaExterna = externa;
                erro = null;
            } catch (Throwable t) {
                erro = t;
            }
        } if (erro != null) {
            // Called after trava is released, because falharAgora reaches soltarEfeito, which
            // takes trava again.
            falharAgora(MSG_TOMADO, erro);
            return false;
        }   return true;
    }
     /** começa a ouvir as saídas e já lê a saída atual */
     private void ouvirSaidas() {
        // Guard against registering twice; every teardown in reconciliar calls pararDeOuvirSaidas.
        if (ouvindoSaidas)return;
        ouvindoSaidas = true;
        saidaExterna = detectarSaidaExterna();
        try {am.registerAudioDeviceCallback(ouvinteSaidas, handler);}catch (Throwable ignore) {}
     }

    private void pararDeOuvirSaidas() {
        if (!ouvindoSaidas)return;
        ouvindoSaidas = false;
        try {am.unregisterAudioDeviceCallback(ouvinteSaidas);}catch (Throwable ignore) {}
    }

    /**
     * Only a change between external and speaker triggers reconciliar; adding a second headset
     * changes nothing.
     */
    private void saidasMudaram() {
        boolean externa = detectarSaidaExterna();
        if (externa == saidaExterna)return;
        saidaExterna = externa;
        reconciliar();
    }

    /** em caso de erro, considera o alto-falante do celular */
    private boolean detectarSaidaExterna() {
        try {
            // Returns true as soon as any output device of a listed type is present; an exception
            // anywhere falls through to the phone speaker.
            for (AudioDeviceInfo saida : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
               switch (saida.getType()) {
                   case AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                           AudioDeviceInfo.TYPE_LINE_ANALOG, AudioDeviceInfo.TYPE_LINE_DIGITAL,
                           AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_AUX_LINE,
                           AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY,
                           AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_HEARING_AID,
                           AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER
                           -> {return true;}
                   default -> {}
               }
            }
        }catch (Throwable ignored) {}
        return false;
    }

    /** buffer de pelo menos 300 ms (24 kHz, mono, 16 bits) */
    private static AudioTrack criarTrack() {
        // The floor is 24000 × 2 bytes × 300 / 1000 = 14400 bytes; the platform minimum is used
        // when it is larger.
        int bufMin = AudioTrack.getMinBufferSize(GeradorOM.SR, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        return new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(GeradorOM.SR).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(Math.max(bufMin, GeradorOM.SR * 2 * 300 / 1000))
                .setTransferMode(AudioTrack.MODE_STREAM).build();
    }

    /**
     * Owns the track and the thread that fills it. The main thread creates and stops it, and the
     * thread only touches dp under trava.
     */
    private final class Ruido implements Runnable {
        private final AudioTrack track;
        private final GeradorOM gerador;
        private volatile boolean viva = true;
        private Thread fio;

        private final DynamicsProcessing.EqBand[] bandas =
                new DynamicsProcessing.EqBand[GeradorOM.CORTES_BANDAS.length];
        /**
         * Starts as NaN, so the first comparison in moverDesvanecimento is never below the
         * threshold and every band is written once.
         */
        private final float[] aplicado = new float[GeradorOM.CORTES_BANDAS.length];
        /**
         * A single Limiter instance, updated in place on every change.
         */
        private final DynamicsProcessing.Limiter lim = limitador(0f, false);
        private float distorcaoAplicada = -1f;

        Ruido (AudioTrack track, GeradorOM gerador) {
            this.track = track;
            this.gerador = gerador;
            for (int b = 0; b < bandas.length; b++) {
                bandas[b] = new DynamicsProcessing.EqBand(true, GeradorOM.CORTES_BANDAS[b],
                        0f);
                aplicado[b] = Float.NaN;
            }
            // Feeds the ambient state into the generator before the thread starts, so the first
            // block is not generated from defaults.
            lerAmbiente();
        }
        /** passa o ambiente atual ao gerador */
        private void lerAmbiente() {
            gerador.definirEntradas(amb.ceu, amb.ruido, amb.tempestade, amb.dial,
                    amb.antenaSinal, amb.antenaCasa, amb.movimento, amb.carregando, 0f);
            // Each pending hit is passed to the generator separately, and several scrapes produce
            // a single arranhar call.
            int pancadas = amb.pegarPancadas();
            for (int i = 0; i < pancadas; i++)
                gerador.pancada(amb.forcaPancada());
            if (amb.pegarArranhoes() > 0)gerador.arranhar();
        }
        void comecar() {
            fio = new Thread(this, "sintonia-om");
            fio.start();
        }
        /** espera até 500 ms a thread do chiado terminar */
        void terminarEEsperar() {
            // After 500 ms it returns even if the thread is still running; that thread stops at
            // its next check of viva or of dp.
            viva = false;
            Thread f = fio;
            if (f != null) {try {f.join(500);} catch (InterruptedException ignore) {Thread.currentThread().interrupt();}}
        }

        @Override
        public void run() {
            // Raises the scheduling priority of this thread so that writes keep up with playback.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            // 1200 mono samples at 24 kHz make 50 ms of audio per iteration.
            short[] buf = new short[1200];
            try {
                track.play();
                while (viva) {
                    lerAmbiente();
                    gerador.proximoBloco(buf);
                    // The blocking write in stream mode paces the loop to real time; a negative
                    // value is an error code.
                    int escrito = track.write(buf, 0, buf.length);
                    if (escrito < 0) {
                        Log.w(TAG, "escrita do ruido falhou: " + escrito);
                        break;}
                    synchronized (trava) {
                        // Checked under the lock because soltarEfeito may have released dp since
                        // the last iteration.
                        if (!viva || dp == null)break;
                        moverDesvanecimento();}
                }
            } catch (Throwable t) {
                // Errors after viva went false come from normal shutdown and are not reported.
                if (viva) {
                    final Throwable causa = t;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {falharAgora(MSG_TOMADO, causa);}
                    });
                }
            } finally {
                // Always runs, so the track is released by this thread however the loop ended.
                try {track.pause(); track.flush();} catch (Throwable ignore) {}
                try {track.release();} catch (Throwable ignore) {}
            }
        }
        /** Leva ao efeito as bandas e a distorção do gerador, só quando mudam o bastante. */

    private void moverDesvanecimento () {
        for (int b = 0; b < bandas.length; b++) {
            float ganho = gerador.bandaDb[b] + TIMBRE_POS[b];
            // Skips changes under 0.05 dB, so steady bands do not trigger an effect call on every
            // block.
            if (Math.abs(ganho - aplicado[b]) < 0.05f)continue;
            bandas[b].setGain(ganho);
            dp.setPostEqBandAllChannelsTo(b,bandas[b]);
            aplicado[b] = ganho;
        }
            // With volumeNoMaximo the distortion never falls below 0.15.
            float distorcao = Math.max(gerador.distorcao,amb.volumeNoMaximo ? 0.15f : 0f);
            // A 0.02 dead band limits updates, but a return to exactly 0 is always written so the
            // limiter goes back to its clean curve.
            if (Math.abs(distorcao - distorcaoAplicada) < 0.02f &&
                    !(distorcao == 0f && distorcaoAplicada != 0f))
                return;
            lim.setThreshold(limiarLimitador(distorcao));
            lim.setReleaseTime(recuperacaoLimitador(distorcao));
            lim.setPostGain(ganhoLimitador(distorcao));
            dp.setLimiterAllChannelsTo(lim);
            distorcaoAplicada = distorcao;
        }}
 }
