package ru.elnoro.asusr;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int mmiGoToMap_icon = 0x7f030308;
        public static int mmiLogOut_icon = 0x7f030309;
        public static int mmiStatusMenu_disabledIcon = 0x7f03030a;
        public static int mmiStatusMenu_icon = 0x7f03030b;
        public static int todo_message_button_tint = 0x7f030468;
    }

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f05006c;
        public static int todo_message_button = 0x7f050265;
        public static int todo_message_button_night = 0x7f050266;
        public static int white = 0x7f050269;
    }

    public static final class drawable {
        private drawable() {}

        public static int b_attach_tc_media = 0x7f070060;
        public static int b_submit_todo_content = 0x7f070061;
        public static int bgn_efab_status_menu = 0x7f070062;
        public static int bgn_tv_work_duration = 0x7f07006b;
        public static int ic_b_attach_tc_media = 0x7f07008f;
        public static int ic_b_attach_tc_media_disabled = 0x7f070090;
        public static int ic_b_submit_todo_content = 0x7f070091;
        public static int ic_b_submit_todo_content_disabled = 0x7f070092;
        public static int ic_efab_go_to_map = 0x7f070095;
        public static int ic_efab_status_menu = 0x7f070096;
        public static int ic_launcher_background = 0x7f070098;
        public static int ic_launcher_foreground = 0x7f070099;
        public static int ic_mmi_go_to_map = 0x7f07009d;
        public static int ic_mmi_go_to_map_night = 0x7f07009e;
        public static int ic_mmi_log_out = 0x7f07009f;
        public static int ic_mmi_log_out_night = 0x7f0700a0;
        public static int ic_mmi_status_menu = 0x7f0700a1;
        public static int ic_mmi_status_menu_disabled = 0x7f0700a2;
        public static int ic_mmi_status_menu_night = 0x7f0700a3;
        public static int ic_mmi_status_menu_night_disabled = 0x7f0700a4;
        public static int ic_stat_name = 0x7f0700ab;
        public static int ic_tracker_service = 0x7f0700b9;
        public static int ic_uploader_service = 0x7f0700ba;
        public static int rv_item_divider = 0x7f0700f0;
    }

    public static final class id {
        private id() {}

        public static int TodoContentsFragment = 0x7f08000e;
        public static int TodosFragment = 0x7f08000f;
        public static int ablHeader = 0x7f080010;
        public static int action_TodoContentsFragment_to_TodosFragment = 0x7f080037;
        public static int action_TodosFragment_to_TodoContentsFragment = 0x7f080038;
        public static int bAttachTcMedia = 0x7f080060;
        public static int bLogIn = 0x7f080061;
        public static int bStartWork = 0x7f080063;
        public static int bStopWork = 0x7f080064;
        public static int bSubmitTodoContent = 0x7f080065;
        public static int clLogInActivity = 0x7f080083;
        public static int clMainActivity = 0x7f080084;
        public static int clTcfTodoFooter = 0x7f080085;
        public static int clTodoContentsFragment = 0x7f080086;
        public static int clTodosFragment = 0x7f080087;
        public static int ctlHeader = 0x7f080099;
        public static int efabGoToMap = 0x7f0800c3;
        public static int efabStatusMenu = 0x7f0800c4;
        public static int etTodoMessage = 0x7f0800cc;
        public static int flLlHeaderBottom = 0x7f0800dc;
        public static int flTcMessageArea = 0x7f0800dd;
        public static int llContent = 0x7f080112;
        public static int llHeader = 0x7f080113;
        public static int mmiGoToMap = 0x7f080131;
        public static int mmiLogOut = 0x7f080132;
        public static int mmiStatusMenu = 0x7f080133;
        public static int mtHeader = 0x7f08013b;
        public static int nav_graph = 0x7f080155;
        public static int nav_host_fragment_content_main = 0x7f080157;
        public static int nsvContentWrapper = 0x7f08016a;
        public static int pbCompressingPicture = 0x7f08017c;
        public static int pbCompressingVideo = 0x7f08017d;
        public static int pbCopyingFile = 0x7f08017e;
        public static int pbLoggingIn = 0x7f08017f;
        public static int pmiTakePicture = 0x7f080183;
        public static int pmiTakeVideo = 0x7f080184;
        public static int rlCompressingPictureDialog = 0x7f080192;
        public static int rlCompressingVideoDialog = 0x7f080193;
        public static int rlCopyingFileDialog = 0x7f080194;
        public static int rlTodosFooter = 0x7f080195;
        public static int rlWaitingForResponseWrapper = 0x7f080196;
        public static int rvAttachedTcMedia = 0x7f08019a;
        public static int rvTodoContents = 0x7f08019c;
        public static int rvTodosContent = 0x7f08019d;
        public static int tietEmail = 0x7f0801fd;
        public static int tietPassword = 0x7f0801fe;
        public static int tilEmailWrapper = 0x7f0801ff;
        public static int tvCompressingPicture = 0x7f080211;
        public static int tvCompressingVideo = 0x7f080212;
        public static int tvCopyingFile = 0x7f080216;
        public static int tvHeaderSubtitle = 0x7f080219;
        public static int tvHeaderTitle = 0x7f08021a;
        public static int tvLogIn = 0x7f08021b;
        public static int tvTodoAddedAt = 0x7f08021e;
        public static int tvTodoContentsPlaceholder = 0x7f080220;
        public static int tvTodosContentPlaceholder = 0x7f08022a;
        public static int tvWorkDuration = 0x7f08022b;
    }

    public static final class layout {
        private layout() {}

        public static int activity_log_in = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;
        public static int content_main = 0x7f0b0020;
        public static int dialog_compressing_picture = 0x7f0b0031;
        public static int dialog_compressing_video = 0x7f0b0032;
        public static int dialog_copying_file = 0x7f0b0033;
        public static int fragment_todo_contents = 0x7f0b0034;
        public static int fragment_todos = 0x7f0b0035;
    }

    public static final class menu {
        private menu() {}

        public static int mm_todo_content_fragment = 0x7f0d0000;
        public static int mm_todos_fragment = 0x7f0d0001;
        public static int pm_attachment_options = 0x7f0d0002;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class navigation {
        private navigation() {}

        public static int nav_graph = 0x7f0f0000;
    }

    public static final class string {
        private string() {}

        public static int activity_log_in_title = 0x7f12001b;
        public static int agc_02CAC09AC82718922B7A47188A3EF7CB928CA8D0EBE456FE3A763223DC25E33E = 0x7f12001c;
        public static int agc_039385256A8E064A3FBA0E5DC382B8F03961789D7A12A9D0BB248FFEDD6D1470 = 0x7f12001d;
        public static int agc_0692DAD5D21427E7CCE627E8DC1ED71FDB307EBDC4DFB3A554BC60FCCE38E034 = 0x7f12001e;
        public static int agc_0DC3A56C1AC03D404A409264B0AED075A38F9EB082F5057704EA33D4B5B9B9C9 = 0x7f12001f;
        public static int agc_109B7B0344C0EDE50A1F3332C0015C78281E801719F522B4F20FDF815A5BCC3F = 0x7f120020;
        public static int agc_1DAF2070F644F3B6CEA88178D5DA98CE4A7A380B545F415B1A228519B1E134C8 = 0x7f120021;
        public static int agc_1F79ACBA9BD8A7666759524C3052C88689CBB5873811854517CBBE65DC268EAA = 0x7f120022;
        public static int agc_2CF9BE2236D08368B0649449A8546AA52B2038D467F630312C146F9EA821AC2E = 0x7f120023;
        public static int agc_346F273384FE025F17324187A93E7E3BFB08DD081290E00F942EE066625A31DD = 0x7f120024;
        public static int agc_35623988AD86DCDA34F1257D6E93F34177702C6302115D897E60D38E0816CD35 = 0x7f120025;
        public static int agc_3C5E7223FA10AEB1FFA081C86F85F3C23A0526877FBC6A3A77C4D36A7BA9AAB3 = 0x7f120026;
        public static int agc_3D7A0A63AA0374539D58FF4B3034CF00D2353E3A780A0F85C35566E329358934 = 0x7f120027;
        public static int agc_3FC6CD8093B4922272D7E36E11F6576A13C3767B8DFE7E7C806E0B096B233E18 = 0x7f120028;
        public static int agc_42CFA4FE0F87541B3B3F9793F5D829BE381703BB99853CCC25D018996F251536 = 0x7f120029;
        public static int agc_432BA784B7D2E3A6C73AB69659D3300DC6258E318543A10B50EA4B770C67DAB3 = 0x7f12002a;
        public static int agc_4A1001369614B0D938752C6AB4967DE352A3ADD13CAE741A7DF78EE728F74136 = 0x7f12002b;
        public static int agc_4D79CE1E9E81D44FFC3CBFEC80D073F18409AAC96E2DAFB11951005E99B02EDB = 0x7f12002c;
        public static int agc_4E59F3D37D339A997CACA4A0C457DAA94A1F044555D950F1F9835B0B6F600D38 = 0x7f12002d;
        public static int agc_52C6C717F2BEA9936D7DEDC27E412B9E7AC9A6642A6D0AEE353B2B14737100F5 = 0x7f12002e;
        public static int agc_55A14C88686718883C90D427958F540EC05210E430ED915D772D8F34C350D08B = 0x7f12002f;
        public static int agc_56BB9FCDF7DAFDC12F18BE8BF765769B14E090D615353A1FF24238CC17EF2F2F = 0x7f120030;
        public static int agc_5B1EF301F6E8D26793B9699E972C1FE3B4563543360C2A380F9C42CED9967B7B = 0x7f120031;
        public static int agc_5B5AF298A58B98DB86A04DB0E3B1924F7EAC7A14CA781F042E5F999BD413CC9E = 0x7f120032;
        public static int agc_63F3255D837430EC4C799B2B5A8091A554A101C6FAC114907463E723AF33B544 = 0x7f120033;
        public static int agc_66412D70318648FA3BDD00A3CB2E73EE439F788EBA8010232B3B145A1ADE18F4 = 0x7f120034;
        public static int agc_69589FA8E5257AA8E3C477503B5586F4B4981C77F69B612318E3FC7AF1B00890 = 0x7f120035;
        public static int agc_6D239E4C2FF1354F6DBB62ED715B0B2A4058A2C1B368EB9F5FAF8B457ED28FA6 = 0x7f120036;
        public static int agc_6DC2F1E7B3508CE97B8A34B184EAD19FADAAC83160422DE0BA2F78B0438C6A98 = 0x7f120037;
        public static int agc_7946AE46AB6C7F8CBDCAF61B99109C7C5309E95125FEA7458FBF603EC34F79F0 = 0x7f120038;
        public static int agc_7AE336DAB422A03E8E8A5A88C60ACA96939FAAC47AFC07F2870F0CAD9FB9C952 = 0x7f120039;
        public static int agc_82EF8D63B2BE36159522C21C4D086D73D713FEEEE73A9F1FAF569DFCE12A4EAD = 0x7f12003a;
        public static int agc_836CE23119A6E21FA622B66B25341D1D32735FAA2839B33D60C4D59B7AD62151 = 0x7f12003b;
        public static int agc_840FE2348B9312C51373EFB2E2F030D10C43688DDE98467C8DD63AC7DC1855AB = 0x7f12003c;
        public static int agc_864E57EAF6D5DB70BE861700AFF6C17A93A9D202732BCB4048B0CDBB6EBF578F = 0x7f12003d;
        public static int agc_8CBEB54DD45F5D2D07C517A93D2C07AC37E088876F07FDDF2D74CEFF5500AE68 = 0x7f12003e;
        public static int agc_8EC943399EB9730C69A7B8E4E46D24911E8F900AC2F52A3DF251327694CD8EFA = 0x7f12003f;
        public static int agc_921057513A7C8EA60A9AB168E9BE65F5A2A40F47A2725FF4CDDC8793353BD4D3 = 0x7f120040;
        public static int agc_943F28EFD067BBA193A2BABED8B2DCC2AB346B483A7A7FFE4EEF97B6A6E8E95B = 0x7f120041;
        public static int agc_9DC49C8F80976A4BBF66BAEB9E45411D48B9FF330496D999644E7835EBBC949C = 0x7f120042;
        public static int agc_A957AA80726AF0C438189B1E3703E5FF6FE072D7AEA1E90C98FC5AD863C11F19 = 0x7f120043;
        public static int agc_B1D468BFE76734080F76B2B7AFCD4E74561AE0CB6D3E48BC35857EFB95EA0BA0 = 0x7f120044;
        public static int agc_B27AF20A9C5C1AF5C9321B038A090D4201968080E00BC532C796B6B908962865 = 0x7f120045;
        public static int agc_B306EDA810E24A85B9E96B29457CBA22E7AB7624F9F2D241D325EAA1B74DAB4B = 0x7f120046;
        public static int agc_B67855847386884DB0CC7F366F0BDBE5590016B80BB3F5DD82FCAB6DA71B308E = 0x7f120047;
        public static int agc_B9EAB77AB7FDFB9A9577EEAC5B15C13D00CD198883FD8D2BCF6CD048B1DB8EAC = 0x7f120048;
        public static int agc_BBDF9F0726A01601D4E4BF9E72773A433618FB3F7514B54A33FF474E7DAB506D = 0x7f120049;
        public static int agc_BC901C8B36CDC03EBB04723478E129DF780D638FD72D54B370EA8D3B66E0F004 = 0x7f12004a;
        public static int agc_C3DED0D7C90067F30C634C6CDEFFC61344FA2694CC52ECE824A3F70C8CDFA666 = 0x7f12004b;
        public static int agc_C4330BAE8FC09BD4A959CF04DAEE8EFE115C9EDA57BA69F3289EE86FD4D9202E = 0x7f12004c;
        public static int agc_C5B898FED8EB426373F5B7236223347292A472BFE8B3AF180298BA6A87272CB5 = 0x7f12004d;
        public static int agc_C614C7C98C4CAB19398311B2C2FE838A2E7F3C715B230710A5E58E3E578F45BB = 0x7f12004e;
        public static int agc_C84FA3884427F8CBBA6C61F1A49F27195E388EEB48D06EBE4BF55B847BA24A19 = 0x7f12004f;
        public static int agc_D96112F0F656550C8068DE16CF313478D253DDAF4E18EEE01F6D94CA6DD5013F = 0x7f120050;
        public static int agc_E0F2A5F770721323CD9E494601CD2DD641D0544D4AD53BF2F693C48164005168 = 0x7f120051;
        public static int agc_EB3381D0A0BF05A68A3A3BB3A0A5F32CA98503EC69D0CA217FC3A1403801B633 = 0x7f120052;
        public static int agc_EE001E9D3CDF6CA23C0A5C2EBFBC2CBC03C17F2BF79DC1B5241B449FE461874D = 0x7f120053;
        public static int agc_F56D9E20C47154729D3F411FD73FA2BDDF0330EB0A9873ACC352CC371FC5A767 = 0x7f120054;
        public static int agc_F8EBEB2E04C248348C1BA7F1864FC2965663846860E09D6B39E6EA5DE4E88862 = 0x7f120055;
        public static int agc_FD0DD1D94F57432D9B43A79F2E139F3DEFAF32FD2DEAB955F17285863E78F8A5 = 0x7f120056;
        public static int agc_plugin_02CAC09AC82718922B7A47188A3EF7CB928CA8D0EBE456FE3A763223DC25E33E = 0x7f120057;
        public static int agc_plugin_039385256A8E064A3FBA0E5DC382B8F03961789D7A12A9D0BB248FFEDD6D1470 = 0x7f120058;
        public static int agc_plugin_0692DAD5D21427E7CCE627E8DC1ED71FDB307EBDC4DFB3A554BC60FCCE38E034 = 0x7f120059;
        public static int agc_plugin_0DC3A56C1AC03D404A409264B0AED075A38F9EB082F5057704EA33D4B5B9B9C9 = 0x7f12005a;
        public static int agc_plugin_109B7B0344C0EDE50A1F3332C0015C78281E801719F522B4F20FDF815A5BCC3F = 0x7f12005b;
        public static int agc_plugin_1DAF2070F644F3B6CEA88178D5DA98CE4A7A380B545F415B1A228519B1E134C8 = 0x7f12005c;
        public static int agc_plugin_20C39C427C0DC45EDDE623F1961B39EF8692D82E13D5C53E83B87FE9C2545BE3 = 0x7f12005d;
        public static int agc_plugin_2CF9BE2236D08368B0649449A8546AA52B2038D467F630312C146F9EA821AC2E = 0x7f12005e;
        public static int agc_plugin_346F273384FE025F17324187A93E7E3BFB08DD081290E00F942EE066625A31DD = 0x7f12005f;
        public static int agc_plugin_35623988AD86DCDA34F1257D6E93F34177702C6302115D897E60D38E0816CD35 = 0x7f120060;
        public static int agc_plugin_3C5E7223FA10AEB1FFA081C86F85F3C23A0526877FBC6A3A77C4D36A7BA9AAB3 = 0x7f120061;
        public static int agc_plugin_3D7A0A63AA0374539D58FF4B3034CF00D2353E3A780A0F85C35566E329358934 = 0x7f120062;
        public static int agc_plugin_3FC6CD8093B4922272D7E36E11F6576A13C3767B8DFE7E7C806E0B096B233E18 = 0x7f120063;
        public static int agc_plugin_42CFA4FE0F87541B3B3F9793F5D829BE381703BB99853CCC25D018996F251536 = 0x7f120064;
        public static int agc_plugin_432BA784B7D2E3A6C73AB69659D3300DC6258E318543A10B50EA4B770C67DAB3 = 0x7f120065;
        public static int agc_plugin_4A1001369614B0D938752C6AB4967DE352A3ADD13CAE741A7DF78EE728F74136 = 0x7f120066;
        public static int agc_plugin_4D79CE1E9E81D44FFC3CBFEC80D073F18409AAC96E2DAFB11951005E99B02EDB = 0x7f120067;
        public static int agc_plugin_4E59F3D37D339A997CACA4A0C457DAA94A1F044555D950F1F9835B0B6F600D38 = 0x7f120068;
        public static int agc_plugin_52C6C717F2BEA9936D7DEDC27E412B9E7AC9A6642A6D0AEE353B2B14737100F5 = 0x7f120069;
        public static int agc_plugin_55A14C88686718883C90D427958F540EC05210E430ED915D772D8F34C350D08B = 0x7f12006a;
        public static int agc_plugin_56BB9FCDF7DAFDC12F18BE8BF765769B14E090D615353A1FF24238CC17EF2F2F = 0x7f12006b;
        public static int agc_plugin_5B1EF301F6E8D26793B9699E972C1FE3B4563543360C2A380F9C42CED9967B7B = 0x7f12006c;
        public static int agc_plugin_5B5AF298A58B98DB86A04DB0E3B1924F7EAC7A14CA781F042E5F999BD413CC9E = 0x7f12006d;
        public static int agc_plugin_63F3255D837430EC4C799B2B5A8091A554A101C6FAC114907463E723AF33B544 = 0x7f12006e;
        public static int agc_plugin_66412D70318648FA3BDD00A3CB2E73EE439F788EBA8010232B3B145A1ADE18F4 = 0x7f12006f;
        public static int agc_plugin_69589FA8E5257AA8E3C477503B5586F4B4981C77F69B612318E3FC7AF1B00890 = 0x7f120070;
        public static int agc_plugin_6D239E4C2FF1354F6DBB62ED715B0B2A4058A2C1B368EB9F5FAF8B457ED28FA6 = 0x7f120071;
        public static int agc_plugin_6DC2F1E7B3508CE97B8A34B184EAD19FADAAC83160422DE0BA2F78B0438C6A98 = 0x7f120072;
        public static int agc_plugin_7946AE46AB6C7F8CBDCAF61B99109C7C5309E95125FEA7458FBF603EC34F79F0 = 0x7f120073;
        public static int agc_plugin_7AE336DAB422A03E8E8A5A88C60ACA96939FAAC47AFC07F2870F0CAD9FB9C952 = 0x7f120074;
        public static int agc_plugin_82EF8D63B2BE36159522C21C4D086D73D713FEEEE73A9F1FAF569DFCE12A4EAD = 0x7f120075;
        public static int agc_plugin_836CE23119A6E21FA622B66B25341D1D32735FAA2839B33D60C4D59B7AD62151 = 0x7f120076;
        public static int agc_plugin_840FE2348B9312C51373EFB2E2F030D10C43688DDE98467C8DD63AC7DC1855AB = 0x7f120077;
        public static int agc_plugin_864E57EAF6D5DB70BE861700AFF6C17A93A9D202732BCB4048B0CDBB6EBF578F = 0x7f120078;
        public static int agc_plugin_8CBEB54DD45F5D2D07C517A93D2C07AC37E088876F07FDDF2D74CEFF5500AE68 = 0x7f120079;
        public static int agc_plugin_8EC943399EB9730C69A7B8E4E46D24911E8F900AC2F52A3DF251327694CD8EFA = 0x7f12007a;
        public static int agc_plugin_921057513A7C8EA60A9AB168E9BE65F5A2A40F47A2725FF4CDDC8793353BD4D3 = 0x7f12007b;
        public static int agc_plugin_943F28EFD067BBA193A2BABED8B2DCC2AB346B483A7A7FFE4EEF97B6A6E8E95B = 0x7f12007c;
        public static int agc_plugin_9DC49C8F80976A4BBF66BAEB9E45411D48B9FF330496D999644E7835EBBC949C = 0x7f12007d;
        public static int agc_plugin_A957AA80726AF0C438189B1E3703E5FF6FE072D7AEA1E90C98FC5AD863C11F19 = 0x7f12007e;
        public static int agc_plugin_B1D468BFE76734080F76B2B7AFCD4E74561AE0CB6D3E48BC35857EFB95EA0BA0 = 0x7f12007f;
        public static int agc_plugin_B27AF20A9C5C1AF5C9321B038A090D4201968080E00BC532C796B6B908962865 = 0x7f120080;
        public static int agc_plugin_B306EDA810E24A85B9E96B29457CBA22E7AB7624F9F2D241D325EAA1B74DAB4B = 0x7f120081;
        public static int agc_plugin_B67855847386884DB0CC7F366F0BDBE5590016B80BB3F5DD82FCAB6DA71B308E = 0x7f120082;
        public static int agc_plugin_BBDF9F0726A01601D4E4BF9E72773A433618FB3F7514B54A33FF474E7DAB506D = 0x7f120083;
        public static int agc_plugin_BC901C8B36CDC03EBB04723478E129DF780D638FD72D54B370EA8D3B66E0F004 = 0x7f120084;
        public static int agc_plugin_C3DED0D7C90067F30C634C6CDEFFC61344FA2694CC52ECE824A3F70C8CDFA666 = 0x7f120085;
        public static int agc_plugin_C4330BAE8FC09BD4A959CF04DAEE8EFE115C9EDA57BA69F3289EE86FD4D9202E = 0x7f120086;
        public static int agc_plugin_C5B898FED8EB426373F5B7236223347292A472BFE8B3AF180298BA6A87272CB5 = 0x7f120087;
        public static int agc_plugin_C614C7C98C4CAB19398311B2C2FE838A2E7F3C715B230710A5E58E3E578F45BB = 0x7f120088;
        public static int agc_plugin_C84FA3884427F8CBBA6C61F1A49F27195E388EEB48D06EBE4BF55B847BA24A19 = 0x7f120089;
        public static int agc_plugin_DA2F073E06F78938166F247273729DFE465BF7E46105C13CE7CC651047BF0CA4 = 0x7f12008a;
        public static int agc_plugin_E0F2A5F770721323CD9E494601CD2DD641D0544D4AD53BF2F693C48164005168 = 0x7f12008b;
        public static int agc_plugin_EB3381D0A0BF05A68A3A3BB3A0A5F32CA98503EC69D0CA217FC3A1403801B633 = 0x7f12008c;
        public static int agc_plugin_EE001E9D3CDF6CA23C0A5C2EBFBC2CBC03C17F2BF79DC1B5241B449FE461874D = 0x7f12008d;
        public static int agc_plugin_F8EBEB2E04C248348C1BA7F1864FC2965663846860E09D6B39E6EA5DE4E88862 = 0x7f12008e;
        public static int agc_plugin_FD0DD1D94F57432D9B43A79F2E139F3DEFAF32FD2DEAB955F17285863E78F8A5 = 0x7f12008f;
        public static int app_name = 0x7f120091;
        public static int app_name_en = 0x7f120092;
        public static int b_log_in = 0x7f120094;
        public static int b_start_work = 0x7f120095;
        public static int b_stop_work = 0x7f120096;
        public static int chooser_intent_title = 0x7f12009d;
        public static int default_web_client_id = 0x7f1200b1;
        public static int dm_notification_text = 0x7f1200b2;
        public static int efab_go_to_map = 0x7f1200b3;
        public static int efab_status_menu = 0x7f1200b4;
        public static int fk_cached_todos = 0x7f1200ba;
        public static int fk_cookies = 0x7f1200bb;
        public static int fk_media_locations_log = 0x7f1200bc;
        public static int fk_misc_settings = 0x7f1200bd;
        public static int fk_queued_tci_log = 0x7f1200be;
        public static int fk_user_credentials = 0x7f1200bf;
        public static int fk_user_locations_log = 0x7f1200c0;
        public static int fk_user_log_entries = 0x7f1200c1;
        public static int fragment_todo_list_title = 0x7f1200c2;
        public static int gcm_defaultSenderId = 0x7f1200c3;
        public static int google_api_key = 0x7f1200c4;
        public static int google_app_id = 0x7f1200c5;
        public static int google_crash_reporting_api_key = 0x7f1200c6;
        public static int google_storage_bucket = 0x7f1200c7;
        public static int mmi_log_out = 0x7f1200f4;
        public static int pmi_take_picture = 0x7f12015c;
        public static int pmi_take_video = 0x7f12015d;
        public static int project_id = 0x7f12015e;
        public static int tfh_accept_todo_first = 0x7f120163;
        public static int tfh_accepted_todo_already_exists = 0x7f120164;
        public static int tfh_start_work_first = 0x7f120165;
        public static int tfh_todo_already_completed = 0x7f120166;
        public static int tfh_todo_message_placeholder = 0x7f120167;
        public static int tiet_email_hint = 0x7f120168;
        public static int tiet_password_hint = 0x7f120169;
        public static int til_first_name_wrapper_error = 0x7f12016a;
        public static int ts_notification_channel_id = 0x7f12016b;
        public static int ts_notification_channel_name = 0x7f12016c;
        public static int ts_notification_text = 0x7f12016d;
        public static int ts_notification_title = 0x7f12016e;
        public static int tv_compressing_picture = 0x7f120170;
        public static int tv_compressing_video = 0x7f120171;
        public static int tv_copying_file = 0x7f120172;
        public static int tv_log_in = 0x7f120173;
        public static int tv_log_in_subtext = 0x7f120174;
        public static int tv_todo_content_placeholder = 0x7f120176;
        public static int tv_todos_content_placeholder = 0x7f120177;
        public static int tv_working = 0x7f120178;
        public static int tv_working_duration = 0x7f120179;
        public static int us_notification_channel_id = 0x7f12017a;
        public static int us_notification_channel_name = 0x7f12017b;
        public static int us_notification_text_0 = 0x7f12017c;
        public static int us_notification_text_1 = 0x7f12017d;
        public static int us_notification_text_2 = 0x7f12017e;
        public static int us_notification_text_3 = 0x7f12017f;
        public static int us_notification_text_4 = 0x7f120180;
        public static int us_notification_text_5 = 0x7f120181;
        public static int us_notification_text_6 = 0x7f120182;
        public static int us_notification_title = 0x7f120183;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_AndroidApp2 = 0x7f130046;
        public static int Theme_AndroidApp2 = 0x7f1301eb;
        public static int ctl_header_efab_shape = 0x7f130416;
        public static int pb_logging_in = 0x7f130417;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f150000;
        public static int data_extraction_rules = 0x7f150001;
    }
}
