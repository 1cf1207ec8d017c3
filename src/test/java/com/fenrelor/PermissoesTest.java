/*
 * Checks the permissions screen shown when none of the three authorizations is granted. The screen
 * lists what is missing and leaves the core off, and each button starts its settings action or
 * permission request. The second test covers the fallback when the battery dialog cannot open. It
 * also checks the recheck that leads to the main screen once everything is granted.
 */
package com.fenrelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissoesTest extends AppDeTeste {

    @Test
    public void semAutorizacoesMostraATelaDePermissoesEPedeCadaUma() {
        abrir();

        assertEquals(View.VISIBLE, a.findViewById(R.id.tela_permissoes).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tela_principal).getVisibility());
        assertTrue(((TextView) a.findViewById(R.id.perm_resumo)).getText().toString()
                .endsWith(" Faltam 3 autorizações."));
        assertEquals("Acesso às notificações: faltando",
                ((TextView) a.findViewById(R.id.perm_notif_estado)).getText().toString());
        assertFalse(nucleo().ligado());

        // Started activities are recorded in order, and getNextStartedActivity takes them one at a
        // time.
        a.findViewById(R.id.perm_notif_botao).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.perm_bateria_botao).performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.perm_post_botao).performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void semODialogoDeBateriaAbreAListaEReconferirLevaATelaPrincipal() {
        abrir();
        // checkActivities(true) makes startActivity fail when no activity resolves the intent. The
        // request dialog therefore fails, while the settings list registered below resolves.
        shadowOf(a.getApplication()).checkActivities(true);
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), new ResolveInfo());

        a.findViewById(R.id.perm_bateria_botao).performClick();
        // The toast comes from the failed first attempt, and the list is what was actually
        // started.
        assertEquals("Não consegui abrir os ajustes.", aviso());
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(a).getNextStartedActivity().getAction());

        conceder();
        // The recheck reads the authorizations again without reopening the activity.
        a.findViewById(R.id.perm_reconferir).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tela_principal).getVisibility());
        assertTrue(nucleo().ligado());
    }
}
