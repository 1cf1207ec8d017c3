/*
 * Splits an epoch-millisecond instant into local hour, minute and the start of that minute, for
 * minute-level comparison and for looking up how long that time takes to speak.
 */
package com.fenrelor;

import java.util.Calendar;

/**
 * Hora e minuto de um instante, com o início daquele minuto na hora local.
 */
final class Par {
    final int hora;
    final int minuto;
    /** millis do inicio daquele minuto na hora local. */
    final long inicioDoMinuto;

    private Par(int hora, int minuto, long inicioDoMinuto) {
        this.hora = hora; this.minuto = minuto; this.inicioDoMinuto = inicioDoMinuto;
    }

    /** Par do instante dado. */
    static Par de(long emMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(emMillis);
        int hora = c.get(Calendar.HOUR_OF_DAY);
        int minuto = c.get(Calendar.MINUTE);
        // Example: 14:05:37.250 local subtracts 37 250 ms, so inicioDoMinuto lands on
        // 14:05:00.000.
        long msNoMinuto = c.get(Calendar.SECOND) * 1000L + c.get(Calendar.MILLISECOND);
        return new Par(hora, minuto, emMillis - msNoMinuto);
    }

    /** Fim do minuto deste par. */
    long fimDoMinuto() { return inicioDoMinuto + 60_000L; }

    /** Duração da fala deste horário, em ms. */
    int duracaoFalaMs() { return Duracoes.falaMs(hora, minuto); }

    /** Este par refere ao MESMO minuto do outro? */
    boolean mesmoMinutoQue(Par outro) {
        // Compares minute starts, so the same hh:mm on different days is not the same minute; null
        // gives false.
        return outro != null && outro.inicioDoMinuto == inicioDoMinuto;
    }

    @Override
    public String toString() {
        // Zero-padded, so 9:05 prints as "09:05".
        return String.format("%02d:%02d", hora, minuto);
    }
}
