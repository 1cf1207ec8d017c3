/*
 * Unit tests for pure rules. They check how Relogio picks the minute to speak and the start of a
 * sound block. They also check that Prefs clamps out-of-range saved values and maps the old
 * boolean volume key to a level.
 */
package com.fenrelor;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegrasTest {

    /** 14:05:00.000 de hoje, na hora local, mais ms. */
    private static long as1405(long ms) {
        // The calendar is built in the JVM's local time zone, so the expected strings hold in any
        // zone.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 14);
        c.set(Calendar.MINUTE, 5);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() + ms;
    }

    @Test
    public void relogioEscolheOMinutoEmQueAFalaMaisSeOuve() {
        assertEquals("14:05", Relogio.escolherPar(as1405(0)).toString());
        assertEquals("14:05", Relogio.escolherPar(as1405(58_000)).toString());
        // At 14:05:59.5 the speech would fall mostly in 14:06, so that minute is chosen; at 58 s
        // it is still 14:05.
        assertEquals("14:06", Relogio.escolherPar(as1405(59_500)).toString());

        // A fala de 14:05 dura 2 556 ms: depois de um bloco de 3 s que começa às 14:05:56 ela não
        // cabe, e o bloco é ancorado no fim do minuto; às 14:05:50 começa na hora.
        assertEquals(as1405(50_000), Relogio.inicioDoBloco(as1405(50_000), 3_000));
        assertEquals(as1405(57_000), Relogio.inicioDoBloco(as1405(56_000), 3_000));
        assertEquals(as1405(59_000), Relogio.inicioDoBloco(as1405(59_000), 3_000));
    }

    @Test
    public void prefsLimitaOsValoresEMigraOVolumeAntigo() {
        Context ctx = RuntimeEnvironment.getApplication();
        Prefs p = new Prefs(ctx);
        SharedPreferences sp = ctx.getSharedPreferences("fenrelor", Context.MODE_PRIVATE);

        assertEquals(Prefs.NOITE, p.periodo());
        sp.edit().putInt("periodo", 7).commit();
        // A stored periodo of 7 is out of range and reads as NOITE, the same value returned with
        // nothing stored.
        assertEquals(Prefs.NOITE, p.periodo());
        p.qualidade(5);
        assertEquals(2, p.qualidade());
        p.qualidade(-1);
        assertEquals(0, p.qualidade());

        assertEquals(0, p.volumeNivel());
        sp.edit().putBoolean("volumeExtra", true).commit();
        // With no volumeNivel stored, an old volumeExtra of true reads as level 1. Once
        // volumeNivel is saved it wins, and 7 is clamped to 3.
        assertEquals(1, p.volumeNivel());
        p.volumeNivel(0);
        assertEquals(0, p.volumeNivel());
        sp.edit().putInt("volumeNivel", 7).commit();
        assertEquals(3, p.volumeNivel());
    }
}
