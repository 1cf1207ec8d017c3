/*
 * Wraps the app's private SharedPreferences file, reading each setting with a default and clamping
 * or normalizing it into range; writes use apply(), so they are saved asynchronously. It also
 * holds the constants and player package list the core reads, and some settings are fixed methods
 * with no stored value behind them.
 */
package com.fenrelor;

import android.content.Context;
import android.content.SharedPreferences;

final class Prefs {

    // Pacotes dos players conhecidos.
    static final String YOUTUBE = "com.google.android.youtube";
    static final String RADIOSNET = "br.com.radios.radiosmobile.radiosnet";
    /** Players cujo som em reprodução ativa o filtro de rádio OM. */
    static final String[] PLAYERS = {YOUTUBE, RADIOSNET};

    /** Acima desta duração, em minutos, o item é tratado como longo. */
    static final int LIMIAR_VIDEO_LONGO_MIN = 10;
    /** Tempo médio suposto por música, em minutos. */
    static final int MINUTOS_POR_MUSICA = 4;

    static final int DIA = 0, NOITE = 1;

    private final SharedPreferences sp;

    Prefs(Context ctx) {
        // Uses the application context, so holding a Prefs keeps no caller alive.
        sp = ctx.getApplicationContext().getSharedPreferences("fenrelor", Context.MODE_PRIVATE);
    }

    /**
     * Exact match against PLAYERS; null or any unlisted package gives false.
     */
    static boolean ehPlayer(String pacote) {
        for (String p : PLAYERS) if (p.equals(pacote)) return true;
        return false;
    }

    boolean fenreLor() { return sp.getBoolean("fenreLor", true); }
    void fenreLor(boolean v) { sp.edit().putBoolean("fenreLor", v).apply(); }

    /** Monitoramento como a pessoa deixou na chave; padrão ligado. */
    boolean ativo() { return sp.getBoolean("ativo", true); }
    void ativo(boolean v) { sp.edit().putBoolean("ativo", v).apply(); }

    boolean radioOm() { return sp.getBoolean("radioOm", false); }
    void radioOm(boolean v) { sp.edit().putBoolean("radioOm", v).apply(); }

    /** Período salvo: dia ou noite; o padrão é noite. */
    int periodo() {
        int salvo = sp.getInt("periodo", NOITE);
        // Any stored value other than DIA reads as NOITE, and the setter writes only those two
        // values.
        return salvo == DIA ? DIA : NOITE;
    }
    void periodo(int v) { sp.edit().putInt("periodo", v == DIA ? DIA : NOITE).apply(); }

    /** Qualidade do som, de 0 a 2; padrão 1. */
    int qualidade() { return limitar(sp.getInt("qualidade", 1), 0, 2); }
    /**
     * Stored as given; the getter clamps, so 5 reads back as 2 and -1 as 0.
     */
    void qualidade(int v) { sp.edit().putInt("qualidade", v).apply(); }

    /** Nível de reforço de volume, de 0 (desligado, padrão) a 3. */
    int volumeNivel() {
        // Migração: o antigo volumeExtra ligado vira nível 1.
        if (!sp.contains("volumeNivel")) return sp.getBoolean("volumeExtra", false) ? 1 : 0;
        // Once volumeNivel exists the old key is ignored, and an out-of-range stored value clamps,
        // e.g. 7 reads as 3.
        return limitar(sp.getInt("volumeNivel", 0), 0, 3);
    }
    void volumeNivel(int v) { sp.edit().putInt("volumeNivel", limitar(v, 0, 3)).apply(); }

    private static int limitar(int valor, int minimo, int maximo) {
        // Example: limitar(4, 0, 3) = 3 and limitar(-2, 0, 3) = 0.
        return valor < minimo ? minimo : (valor > maximo ? maximo : valor);
    }

    // A quantidade e o limiar são FIXOS (sem tela de configuração): anuncia a cada musica completa.
    /** Anuncia quantas musicas completas? Fixo: a cada musica (1). */
    int quantidade() { return 1; }

    /** Segundos mínimos ouvidos para o item contar como música. Fixo em 30 s. */
    int limiarSegundos() { return 30; }

    /** Anuncia em vídeos muito longos (>10 min) por tempo? Fixo: sim. */
    boolean videosLongos() { return true; }
}
