package com.fenrelor;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int fundo_icone = 2130771968;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_app = 2130837504;
        public static int ic_icone_frente = 2130837505;
        public static int ic_notificacao = 2130837506;
    }

    public static final class id {
        private id() {
        }

        public static int abrir_acessibilidade = 2130903040;
        public static int abrir_radiosnet = 2130903041;
        public static int abrir_youtube = 2130903042;
        public static int ajuda_ativo = 2130903043;
        public static int ajuda_celular = 2130903044;
        public static int ajuda_hora = 2130903045;
        public static int ajuda_mono = 2130903046;
        public static int ajuda_periodo = 2130903047;
        public static int ajuda_radio = 2130903048;
        public static int ajuda_sintonia = 2130903049;
        public static int ajuda_volume = 2130903050;
        public static int ativo = 2130903051;
        public static int falar_agora = 2130903052;
        public static int hora_falada = 2130903053;
        public static int periodo = 2130903054;
        public static int periodo_dia = 2130903055;
        public static int periodo_noite = 2130903056;
        public static int periodo_rotulo = 2130903057;
        public static int perm_bateria_botao = 2130903058;
        public static int perm_bateria_estado = 2130903059;
        public static int perm_notif_botao = 2130903060;
        public static int perm_notif_estado = 2130903061;
        public static int perm_post_botao = 2130903062;
        public static int perm_post_estado = 2130903063;
        public static int perm_reconferir = 2130903064;
        public static int perm_resumo = 2130903065;
        public static int qualidade = 2130903066;
        public static int qualidade_boa = 2130903067;
        public static int qualidade_razoavel = 2130903068;
        public static int qualidade_rotulo = 2130903069;
        public static int qualidade_ruim = 2130903070;
        public static int radio_om = 2130903071;
        public static int sobre_texto = 2130903072;
        public static int tela_permissoes = 2130903073;
        public static int tela_principal = 2130903074;
        public static int volume = 2130903075;
        public static int volume_desligado = 2130903076;
        public static int volume_forte = 2130903077;
        public static int volume_maximo = 2130903078;
        public static int volume_muito = 2130903079;
        public static int volume_rotulo = 2130903080;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2130968576;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131034112;
    }

    public static final class string {
        private string() {
        }

        public static int abrir_acessibilidade = 2131099648;
        public static int abrir_radiosnet = 2131099649;
        public static int abrir_youtube = 2131099650;
        public static int ajuda_ativo = 2131099651;
        public static int ajuda_celular = 2131099652;
        public static int ajuda_hora = 2131099653;
        public static int ajuda_mono = 2131099654;
        public static int ajuda_periodo = 2131099655;
        public static int ajuda_radio = 2131099656;
        public static int ajuda_sintonia = 2131099657;
        public static int ajuda_volume = 2131099658;
        public static int app_name = 2131099659;
        public static int ativo = 2131099660;
        public static int canal_descricao = 2131099661;
        public static int canal_nome = 2131099662;
        public static int erro_abrir_ajustes = 2131099663;
        public static int falando = 2131099664;
        public static int falar_agora = 2131099665;
        public static int hora_falada = 2131099666;
        public static int notif_texto = 2131099667;
        public static int notif_titulo = 2131099668;
        public static int periodo_dia = 2131099669;
        public static int periodo_noite = 2131099670;
        public static int periodo_rotulo = 2131099671;
        public static int perm_bateria_botao = 2131099672;
        public static int perm_bateria_texto = 2131099673;
        public static int perm_concedida = 2131099674;
        public static int perm_faltando = 2131099675;
        public static int perm_item_bateria = 2131099676;
        public static int perm_item_notif = 2131099677;
        public static int perm_item_post = 2131099678;
        public static int perm_notif_botao = 2131099679;
        public static int perm_notif_texto = 2131099680;
        public static int perm_post_botao = 2131099681;
        public static int perm_post_texto = 2131099682;
        public static int perm_reconferir = 2131099683;
        public static int perm_resumo = 2131099684;
        public static int perm_titulo = 2131099685;
        public static int qualidade_boa = 2131099686;
        public static int qualidade_razoavel = 2131099687;
        public static int qualidade_rotulo = 2131099688;
        public static int qualidade_ruim = 2131099689;
        public static int radio_om = 2131099690;
        public static int radio_om_desligado = 2131099691;
        public static int radio_om_indisponivel = 2131099692;
        public static int radio_om_ligado = 2131099693;
        public static int sem_radiosnet = 2131099694;
        public static int sem_youtube = 2131099695;
        public static int sobre_texto = 2131099696;
        public static int volume_desligado = 2131099697;
        public static int volume_desligado_aviso = 2131099698;
        public static int volume_extra_indisponivel = 2131099699;
        public static int volume_forte = 2131099700;
        public static int volume_forte_aviso = 2131099701;
        public static int volume_maximo = 2131099702;
        public static int volume_maximo_aviso = 2131099703;
        public static int volume_muito = 2131099704;
        public static int volume_muito_aviso = 2131099705;
        public static int volume_rotulo = 2131099706;
    }

    public static final class style {
        private style() {
        }

        public static int Tema = 2131165184;
    }
}
