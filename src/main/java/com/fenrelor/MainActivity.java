/*
 * Picks between two screens in one activity and keeps them in step with the app's core.
 * atualizarTudo checks three conditions: notification access through EscutaService, exemption from
 * battery optimization, and POST_NOTIFICATIONS on Android 13 and later. It shows the permissions
 * screen with what is still missing, or the main screen filled from Prefs by carregarPrincipal.
 * Each option listener writes its value to Prefs and then calls nucleo.preferenciasMudaram. The
 * shared flag carregando makes the listeners ignore changes that the code itself makes while
 * filling the controls. Between onResume and onPause a Nucleo.Tela callback is registered, so core
 * messages appear as toasts and reload the screen.
 */
package com.fenrelor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Tela única do app: mostra as permissões que faltam ou, com tudo
 * concedido, as opções principais.
 */
public final class MainActivity extends Activity
{
    // Tela de pedir permissão (primeiro acesso)
    private LinearLayout telaPermissoes;
    /**
     * Both screens stay in fields because atualizarTudo switches which one is GONE each time it
     * runs, not only once in onCreate.
     */
    private LinearLayout telaPrincipal;
    private TextView permResumo;
    private TextView permNotifEstado;
    private TextView permBateriaEstado;
    private TextView permPostEstado;
    private Button permNotifBotao;
    private Button permBateriaBotao;
    private Button permPostBotao;

    // Tela principal
    private Switch ligado;
    private CheckBox fenreLor;
    private CheckBox radioOm;
    private RadioGroup periodo;
    private RadioGroup qualidade;
    private RadioGroup volume;

    /**
     * Both are created in onCreate and used by every listener; nucleo comes from Nucleo.get rather
     * than a constructor.
     */
    private Prefs prefs;
    private Nucleo nucleo;

    /** Garante que mexer numa opção não regrave a mesma opção sem querer. */
    private boolean carregando = true;

    /** Recebe os avisos do núcleo enquanto a tela está aberta. */
    private final Nucleo.Tela tela = new Nucleo.Tela()
    {
        @Override
        public void aviso(String mensagem)
        {
            // After the toast the main controls are read again from nucleo and prefs, so they
            // follow whatever the message reports.
            MainActivity.this.aviso(mensagem);
            carregarPrincipal();
        }
    };

    @Override
    protected void onCreate(Bundle estado)
    {
        super.onCreate(estado);
        setContentView(R.layout.activity_main);

        prefs   = new Prefs(this);
        nucleo  = Nucleo.get(this);

        telaPermissoes  = findViewById(R.id.tela_permissoes);
        telaPrincipal   = findViewById(R.id.tela_principal);
        permResumo      = findViewById(R.id.perm_resumo);
        permNotifEstado = findViewById(R.id.perm_notif_estado);
        permBateriaEstado = findViewById(R.id.perm_bateria_estado);
        permPostEstado  = findViewById(R.id.perm_post_estado);
        permNotifBotao  = findViewById(R.id.perm_notif_botao);
        permBateriaBotao = findViewById(R.id.perm_bateria_botao);
        permPostBotao   = findViewById(R.id.perm_post_botao);

        ligado      = findViewById(R.id.ativo);
        fenreLor  = findViewById(R.id.hora_falada);
        radioOm     = findViewById(R.id.radio_om);
        periodo     = findViewById(R.id.periodo);
        qualidade   = findViewById(R.id.qualidade);
        volume      = findViewById(R.id.volume);

        // O resumo da tela de permissões também é "aviso": o leitor de
        // tela tem que anunciar quando o total de permissões mudar.
        permResumo.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        // Atalhos que levam direto para o lugar certo nas configurações.
        permNotifBotao.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                abrir(EscutaService.telaDePermissao());
            }
        });

        permBateriaBotao.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pedirIsencaoBateria();
            }
        });

        permPostBotao.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pedirPermissaoNotificacao();
            }
        });

        findViewById(R.id.perm_reconferir).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                atualizarTudo();
            }
        });

        ligado.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean on)
            {
                // carregando starts true and only turns false at the end of the first
                // carregarPrincipal, so changes made while filling the controls never count as
                // user actions.
                if (carregando) return;

                // The screen reloads afterwards because the falar_agora button is enabled from
                // nucleo.ligado(), not from the switch.
                prefs.ativo(on);
                if (on) nucleo.ligar();
                else    nucleo.desligar();

                carregarPrincipal();
            }
        });

        fenreLor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean on)
            {
                if (carregando) return;

                prefs.fenreLor(on);
                nucleo.preferenciasMudaram();

                carregarPrincipal();
            }
        });

        radioOm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean on)
            {
                if (carregando) return;

                aoMudarRadio(on);
            }
        });

        volume.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup g, int id)
            {
                if (carregando) return;

                // Any id not listed below, including volume_desligado, gives level 0. The order 0
                // to 3 must match the botoes array in carregarPrincipal and the avisos array in
                // aoMudarVolume, which both use this level as an index.
                int nivel = 0;
                if      (id == R.id.volume_forte)  nivel = 1;
                else if (id == R.id.volume_muito)  nivel = 2;
                else if (id == R.id.volume_maximo) nivel = 3;

                aoMudarVolume(nivel);
            }
        });

        periodo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup g, int id)
            {
                if (carregando) return;

                // periodo_dia is stored as 0 and any other choice as 1, the same coding
                // carregarPrincipal reads back.
                prefs.periodo(id == R.id.periodo_dia ? Prefs.DIA : Prefs.NOITE);
                nucleo.preferenciasMudaram();
            }
        });

        qualidade.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup g, int id)
            {
                if (carregando) return;

                // Starts at 1 so that qualidade_razoavel, or any unlisted id, stores 1; boa is 0
                // and ruim is 2, matching the mapping in carregarPrincipal.
                int nivel = 1;
                if      (id == R.id.qualidade_boa)   nivel = 0;
                else if (id == R.id.qualidade_ruim)  nivel = 2;

                prefs.qualidade(nivel);
                nucleo.preferenciasMudaram();
            }
        });

        findViewById(R.id.abrir_acessibilidade).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                abrir(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            }
        });

        findViewById(R.id.falar_agora).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The toast appears right after the request is sent, not when speech finishes.
                PrimeiroPlanoService.falarAgora(MainActivity.this);
                aviso(getString(R.string.falando));
            }
        });

        findViewById(R.id.abrir_youtube).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When the package has no launch intent, abrirApp shows the given string as a
                // toast instead of opening anything.
                abrirApp(Prefs.YOUTUBE, R.string.sem_youtube);
            }
        });

        findViewById(R.id.abrir_radiosnet).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                abrirApp(Prefs.RADIOSNET, R.string.sem_radiosnet);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // O app já aberto precisa receber os avisos na hora.
        nucleo.tela(tela);

        // Registering the callback first means a message sent while the screens are being rebuilt
        // is still shown.
        atualizarTudo();
    }

    @Override
    protected void onPause()
    {
        // Cleared before super.onPause, so the core holds no reference to a paused activity and
        // shows no toasts over other apps.
        nucleo.tela(null);

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int codigo, String[] permissoes, int[] resultados)
    {
        // The request code and results are not inspected; any answer simply triggers a full
        // recheck of all three conditions.
        super.onRequestPermissionsResult(codigo, permissoes, resultados);

        // Recarrega tudo sozinho depois da resposta ao pedido de permissão.
        atualizarTudo();
    }

    /**
     * Mostra a tela principal se todas as permissões foram dadas; senão,
     * a tela de permissões com o que ainda falta.
     */
    private void atualizarTudo()
    {
        // All three are queried fresh every time, because the user may have changed them in system
        // settings while away.
        boolean notifica  = EscutaService.temPermissao(this);
        boolean bateria   = isentoDeBateria();
        boolean notificar = podeNotificar();

        // Only when every condition holds is monitoring started, unless the person turned it off
        // with the switch. This branch runs on every resume and every permission answer.
        if (notifica && bateria && notificar)
        {
            telaPermissoes.setVisibility(View.GONE);
            telaPrincipal.setVisibility(View.VISIBLE);

            // Tudo certo: a partir deste momento o monitoramento já pode
            // andar.
            if (prefs.ativo()) nucleo.ligar();
            EscutaService.reconferir(this);

            carregarPrincipal();
        }
        else
        {
            telaPrincipal.setVisibility(View.GONE);
            telaPermissoes.setVisibility(View.VISIBLE);

            carregarPermissoes(notifica, bateria, notificar);
        }
    }

    private void carregarPermissoes(boolean notifica, boolean bateria, boolean notificar)
    {
        String ok     = getString(R.string.perm_concedida);
        String falta  = getString(R.string.perm_faltando);

        // A descrição já entrega o nome e a situação de uma vez só.
        permNotifEstado.setText(
                getString(R.string.perm_item_notif, notifica ? ok : falta));
        permBateriaEstado.setText(
                getString(R.string.perm_item_bateria, bateria ? ok : falta));
        permPostEstado.setText(
                getString(R.string.perm_item_post, notificar ? ok : falta));

        // Botão só faz sentido enquanto aquela permissão ainda falta.
        permNotifBotao.setEnabled(!notifica);
        permBateriaBotao.setEnabled(!bateria);
        permPostBotao.setEnabled(!notificar);

        // Example: only battery exemption missing gives faltam = 1 and the text ends with "Faltam
        // 1 autorização."; two missing gives "Faltam 2 autorizações."
        int faltam = 0;
        if (!notifica)  faltam++;
        if (!bateria)   faltam++;
        if (!notificar) faltam++;

        permResumo.setText(getString(R.string.perm_resumo)
                + " Faltam " + faltam
                + (faltam == 1 ? " autorização." : " autorizações."));
    }

    private void carregarPrincipal()
    {
        // Set before any setChecked or check call below, since those fire the listeners, and reset
        // only at the end of the method.
        carregando = true;

        boolean monitorando = nucleo.ligado();
        ligado.setChecked(monitorando);
        fenreLor.setChecked(prefs.fenreLor());

        // This single flag decides whether the radio OM option, period, quality and volume
        // controls are usable.
        boolean suportado = MotorSom.suportado();
        radioOm.setEnabled(suportado);
        // Without support the box shows unchecked even if the stored preference is true; the
        // stored value itself is not changed here.
        radioOm.setChecked(suportado && prefs.radioOm());

        // Sem suporte ao Rádio OM, a descrição da opção explica isso.
        TextView ajudaRadio = findViewById(R.id.ajuda_radio);
        ajudaRadio.setText(suportado ? R.string.ajuda_radio
                                     : R.string.radio_om_indisponivel);

        // Período e qualidade ficam apagados quando não há suporte ao som.
        int[] periodoEQualidade = {
                R.id.periodo_dia, R.id.periodo_noite,
                R.id.qualidade_boa, R.id.qualidade_razoavel, R.id.qualidade_ruim
        };
        for (int id : periodoEQualidade)
        {
            findViewById(id).setEnabled(suportado);
        }

        periodo.check(prefs.periodo() == Prefs.DIA
                ? R.id.periodo_dia : R.id.periodo_noite);

        int q = prefs.qualidade();
        qualidade.check(q == 0   ? R.id.qualidade_boa
                      : q == 2  ? R.id.qualidade_ruim
                      :           R.id.qualidade_razoavel);

        int[] botoes = {
                R.id.volume_desligado, R.id.volume_forte,
                R.id.volume_muito,     R.id.volume_maximo
        };
        for (int id : botoes)
        {
            findViewById(id).setEnabled(suportado);
        }
        // prefs.volumeNivel() is used directly as an index, so it must be 0 to 3; without support
        // the off button (index 0) is checked whatever is stored.
        volume.check(botoes[suportado ? prefs.volumeNivel() : 0]);

        TextView ajudaVolume = findViewById(R.id.ajuda_volume);
        ajudaVolume.setText(suportado ? R.string.ajuda_volume
                                      : R.string.volume_extra_indisponivel);

        // Atalhos só aparecem se o app existir, não faz sentido oferecer
        // abrir uma coisa que a pessoa nem tem instalada.
        findViewById(R.id.abrir_radiosnet).setVisibility(
                instalado(Prefs.RADIOSNET) ? View.VISIBLE : View.GONE);

        findViewById(R.id.abrir_youtube).setVisibility(
                instalado(Prefs.YOUTUBE) ? View.VISIBLE : View.GONE);

        // Speaking on demand is offered only while the core reports monitoring as on.
        findViewById(R.id.falar_agora).setEnabled(monitorando);

        carregando = false;
    }

    /**
     * A pessoa tocou no rádio OM. Ao ligar, o som é testado antes; se o
     * teste falhar, a opção volta a ficar desligada.
     */
    private void aoMudarRadio(boolean on)
    {
        if (on)
        {
            // testar returns null on success or a message describing the failure.
            String falha = nucleo.som().testar();

            if (falha != null)
            {
                // Desmarca sem disparar o listener.
                carregando = true;
                radioOm.setChecked(false);
                carregando = false;

                // On failure the preference is forced off and the method returns early, so
                // nucleo.preferenciasMudaram and carregarPrincipal are not called.
                prefs.radioOm(false);
                aviso(falha);

                return;
            }
        }

        // Reached when turning the option off, which needs no test, or after a test that passed.
        prefs.radioOm(on);
        nucleo.preferenciasMudaram();

        aviso(getString(on ? R.string.radio_om_ligado : R.string.radio_om_desligado));

        carregarPrincipal();
    }

    /**
     * A pessoa escolheu um nível de volume. Acima de desligado, o som é
     * testado antes; se o teste falhar, volta para desligado.
     */
    private void aoMudarVolume(int nivel)
    {
        // Level 0 skips the test, so switching back to off always succeeds.
        if (nivel > 0)
        {
            String falha = nucleo.som().testar();

            if (falha != null)
            {
                // Volta para desligado sem disparar o listener.
                carregando = true;
                volume.check(R.id.volume_desligado);
                carregando = false;

                // A failed test stores level 0 regardless of what was chosen, and the core is not
                // notified.
                prefs.volumeNivel(0);
                aviso(falha);

                return;
            }
        }

        prefs.volumeNivel(nivel);
        nucleo.preferenciasMudaram();

        // Indexed by nivel, so this order must match the 0 to 3 mapping built in the volume
        // listener.
        int[] avisos = {
                R.string.volume_desligado_aviso, R.string.volume_forte_aviso,
                R.string.volume_muito_aviso,     R.string.volume_maximo_aviso
        };
        aviso(getString(avisos[nivel]));

        carregarPrincipal();
    }

    private void abrirApp(String pacote, int erro)
    {
        // getLaunchIntentForPackage returns null when the package has no launchable activity,
        // which includes it not being installed.
        Intent i = getPackageManager().getLaunchIntentForPackage(pacote);

        if (i == null)
        {
            aviso(getString(erro));
            return;
        }

        // Opens the other app in its own task instead of on top of this activity's task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private boolean instalado(String pacote)
    {
        // The same null check used in abrirApp, here only deciding whether the shortcut button is
        // shown.
        return getPackageManager().getLaunchIntentForPackage(pacote) != null;
    }

    /** Diz se o app está fora da otimização de bateria. */
    private boolean isentoDeBateria()
    {
        // The result feeds the battery item in atualizarTudo.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

        try
        {
            // Any failure in this query, a null service included, counts as exempt, so this
            // condition never keeps the permissions screen open on its own.
            return pm.isIgnoringBatteryOptimizations(getPackageName());
        }
        catch (Throwable t)
        {
            // Sem como consultar, considera isento.
            return true;
        }
    }

    /** No Android 13+ a notificação nem aparece se isso não for dado. */
    private boolean podeNotificar()
    {
        // Below API 33 notifications need no runtime permission, so this condition is always
        // treated as granted there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        {
            return true;
        }

        return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void pedirIsencaoBateria()
    {
        // First tries the system dialog aimed at this package. If it cannot be opened, abrir has
        // already shown an error toast, and then the general exemption list is tried.
        Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        i.setData(Uri.parse("package:" + getPackageName()));

        if (!abrir(i))
        {
            abrir(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
    }

    private void pedirPermissaoNotificacao()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        {
            return;
        }

        // Request code 11 is not checked anywhere; onRequestPermissionsResult rechecks everything
        // for any code.
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 11);
    }

    /**
     * Returns false and shows the settings error toast on any Throwable from startActivity, for
     * example when no activity handles the intent.
     */
    private boolean abrir(Intent i)
    {
        try
        {
            startActivity(i);
            return true;
        }
        catch (Throwable t)
        {
            aviso(getString(R.string.erro_abrir_ajustes));
            return false;
        }
    }

    private void aviso(String msg)
    {
        // Long toast used for local messages and for those the core sends through the Nucleo.Tela
        // callback.
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
