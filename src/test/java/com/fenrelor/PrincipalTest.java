/*
 * With every authorization granted and quality saved as 2 before opening, checks the main screen's
 * initial controls. It also checks that the core is on and that the foreground service posts an
 * ongoing notification whose tap opens MainActivity.
 */
package com.fenrelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest extends AppDeTeste {

    @Test
    public void comTudoConcedidoMostraATelaPrincipalELigaONucleo() throws Exception {
        // This is saved before abrir so the screen reads it at creation; 2 shows as
        // qualidade_ruim.
        new Prefs(app).qualidade(2);
        conceder();
        abrir();

        assertEquals(View.GONE, a.findViewById(R.id.tela_permissoes).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tela_principal).getVisibility());
        assertTrue(((Switch) a.findViewById(R.id.ativo)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.hora_falada)).isChecked());
        // The night period, spoken time on and volume off come from values never saved, so they
        // are the defaults.
        assertEquals(R.id.periodo_noite, ((RadioGroup) a.findViewById(R.id.periodo)).getCheckedRadioButtonId());
        assertEquals(R.id.qualidade_ruim, ((RadioGroup) a.findViewById(R.id.qualidade)).getCheckedRadioButtonId());
        assertEquals(R.id.volume_desligado, ((RadioGroup) a.findViewById(R.id.volume)).getCheckedRadioButtonId());
        assertTrue(nucleo().ligado());

        PrimeiroPlanoService s = servicos();
        assertNotNull(s);
        // The shadow keeps the notification passed to startForeground.
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Falando a hora entre as músicas.", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
