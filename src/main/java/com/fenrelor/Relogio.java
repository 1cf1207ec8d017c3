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
     * fim do minuto, mas nunca antes de `instante`. */
    static long inicioDoBloco(long instante, int duracaoMs) {
        long inicioDaFala = instante + duracaoMs;
        Par par = Par.de(inicioDaFala);
        // Example: with instante 50000, duracaoMs 3000, and Par.de(53000) ending at 60000 with
        // 5000 ms of speech, 58000 fits and the block starts at 50000; with 8000 ms of speech it
        // starts at max(57000, 50000) = 57000.
        if (inicioDaFala + par.duracaoFalaMs() <= par.fimDoMinuto()) {
            return instante;
        }
        return Math.max(par.fimDoMinuto() - duracaoMs, instante);
    }

    /* Entre o par do minuto atual e o do minuto seguinte, fica aquele cuja
     * fala ocupa mais tempo dentro do próprio minuto. Retorna null se o par
     * escolhido não se sobrepõe ao seu minuto. */
    static Par escolherPar(long instante) {
        Par atual = Par.de(instante);
        Par apos = Par.de(atual.fimDoMinuto());
        long livreAtual = Math.min(instante + atual.duracaoFalaMs(),
                atual.fimDoMinuto()) - instante;
        long livreApos = instante + apos.duracaoFalaMs() - apos.inicioDoMinuto;
        // A tie keeps the current minute's pair, and livreApos is negative when the next pair's
        // speech would not reach its own minute.
        Par par = livreApos > livreAtual ? apos : atual;
        long fimDaFala = instante + par.duracaoFalaMs();
        return fimDaFala > par.inicioDoMinuto && instante < par.fimDoMinuto() ? par : null;
    }
}
