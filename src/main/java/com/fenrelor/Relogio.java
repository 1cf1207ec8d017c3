/*
 * Works out, using only millisecond arithmetic on instants and on the minute bounds and speech
 * length that Par reports, when a block placed before the speech should start and which minute's
 * pair should be spoken.
 */
package com.fenrelor;

/* Contas de tempo para escolher quando e qual hora falar.
 *
 * Não usa nada do Android: recebe instantes e consulta apenas Par, o que
 * permite testar a escolha da hora em uma JVM comum. */
final class Relogio {

    private Relogio() {
    }

    /* Início de um bloco que precisa de `duracaoMs` antes da fala. Se a fala
     * que vem depois do bloco já não cabe no minuto, o bloco é ancorado no
     * fim do minuto, mas nunca antes de `eloSistema`. */
    static long inicioDoBloco(long eloSistema, int duracaoMs) {
        long instantes = eloSistema + duracaoMs;
        Par par = Par.de(instantes);
        // Example: with eloSistema 50000, duracaoMs 3000, and Par.de(53000) ending at 60000 with
        // 5000 ms of speech, 58000 fits and the block starts at 50000; with 8000 ms of speech it
        // starts at max(57000, 50000) = 57000.
        if (instantes + par.duracaoFalaMs() <= par.fimDoMinuto()) {
            return eloSistema;
        }
        return Math.max(par.fimDoMinuto() - duracaoMs, eloSistema);
    }

    /* Entre o par do minuto atual e o do minuto seguinte, fica aquele cuja
     * fala ocupa mais tempo dentro do próprio minuto. Retorna null se o par
     * escolhido não se sobrepõe ao seu minuto. */
    static Par escolherPar(long eloSistema) {
        Par proxima = Par.de(eloSistema);
        Par apos = Par.de(proxima.fimDoMinuto());
        long livreProxima = Math.min(eloSistema + proxima.duracaoFalaMs(),
                proxima.fimDoMinuto()) - eloSistema;
        long livreApos = eloSistema + apos.duracaoFalaMs() - apos.inicioDoMinuto;
        // A tie keeps the current minute's pair, and livreApos is negative when the next pair's
        // speech would not reach its own minute.
        Par par = livreApos > livreProxima ? apos : proxima;
        long agora = eloSistema + par.duracaoFalaMs();
        return agora > par.inicioDoMinuto && eloSistema < par.fimDoMinuto() ? par : null;
    }
}
