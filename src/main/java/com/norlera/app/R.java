package com.norlera.app;

public final class R {
  private R() {
  }

  public static final class color {
    public static int rescue = 0x7f05004b;
    public static int window_background = 0x7f05005c;

    private color() {
    }
  }

  public static final class drawable {
    public static int app_icon = 0x7f07004f;
    public static int ic_launcher_background = 0x7f07005e;
    public static int ic_launcher_foreground = 0x7f07005f;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;

    private mipmap() {
    }
  }

  public static final class string {
    public static int s_15_jours_avant_ade81 = 0x7f0d0067;
    public static int s_30_compressions_puis_2_insufflations_c427d = 0x7f0d0068;
    public static int s_30_jours_avant_260e4 = 0x7f0d0069;
    public static int s_5_claques_dans_le_dos_3575b = 0x7f0d006a;
    public static int s_5_compressions_abdominales_5f4ce = 0x7f0d006b;
    public static int s_60_jours_avant_e77e1 = 0x7f0d006c;
    public static int s_7_jours_avant_713e2 = 0x7f0d006d;
    public static int s_a_faire_31777 = 0x7f0d006e;
    public static int s_a_propos_36df9 = 0x7f0d006f;
    public static int s_a_quitte_la_discussion_fc4b3 = 0x7f0d0070;
    public static int s_a_rejoint_la_discussion_26330 = 0x7f0d0071;
    public static int s_a_utiliser_uniquement_si_la_personne_34a2d = 0x7f0d0072;
    public static int s_accueil_74fe3 = 0x7f0d0073;
    public static int s_active_photos_reduites_60_ko_envoyee_14eab = 0x7f0d0074;
    public static int s_activer_le_chat_local_d5ef2 = 0x7f0d0075;
    public static int s_ajouter_18d92 = 0x7f0d0076;
    public static int s_ajouter_un_produit_45772 = 0x7f0d0077;
    public static int s_ajoutez_pansements_medicaments_et_ou_5ee2c = 0x7f0d0078;
    public static int s_ajustez_la_jambe_du_dessus_a_angle_d_af5d4 = 0x7f0d0079;
    public static int s_alerte_sos_12764 = 0x7f0d007a;
    public static int s_alerter_les_personnes_proches_64678 = 0x7f0d007b;
    public static int s_allonger_la_victime_1c8b3 = 0x7f0d007c;
    public static int s_allongez_la_appelez_le_15_et_commenc_9abcc = 0x7f0d007d;
    public static int s_alterner_124a0 = 0x7f0d007e;
    public static int s_alterner_30_compressions_2_insufflat_be2bb = 0x7f0d007f;
    public static int s_alterner_si_vous_etes_forme_0cadb = 0x7f0d0080;
    public static int s_annuler_d12c3 = 0x7f0d0081;
    public static int s_anonyme_219f7 = 0x7f0d0082;
    public static int s_apparence_ee916 = 0x7f0d0083;
    public static int s_appeler_et_surveiller_e6d8a = 0x7f0d0084;
    public static int s_appeler_le_15_b065d = 0x7f0d0085;
    public static int s_appeler_le_9d0e7 = 0x7f0d0086;
    public static int s_appeler_les_secours_8b049 = 0x7f0d0087;
    public static int s_appelez_le_15_et_surveillez_la_respi_55daa = 0x7f0d0088;
    public static int s_appelez_le_15_ou_demandez_a_quelqu_u_cb594 = 0x7f0d0089;
    public static int s_appelez_le_15_ou_le_112_en_mode_haut_bab0f = 0x7f0d008a;
    public static int s_appuyez_directement_et_fermement_sur_68207 = 0x7f0d008b;
    public static int s_arret_cardiaque_42ac8 = 0x7f0d008c;
    public static int s_aucun_rappel_ne_sera_envoye_pour_ce__89b07 = 0x7f0d008d;
    public static int s_aucune_alerte_votre_kit_est_complet_035fc = 0x7f0d008e;
    public static int s_aucune_connexion_internet_necessaire_f0c6d = 0x7f0d008f;
    public static int s_automatique_aced9 = 0x7f0d0090;
    public static int s_autorisez_le_bluetooth_dans_reglages_fe6a8 = 0x7f0d0091;
    public static int s_autorisez_le_bluetooth_et_la_positio_e5008 = 0x7f0d0092;
    public static int s_basculez_la_tete_en_arriere_soulevez_7a4b4 = 0x7f0d0093;
    public static int s_bluetooth_indisponible_35cc2 = 0x7f0d0094;
    public static int s_brulure_07ba2 = 0x7f0d0095;
    public static int s_brulure_plus_grande_que_la_paume_de__1c88c = 0x7f0d0096;
    public static int s_categorie_8c6b7 = 0x7f0d0097;
    public static int s_ce_telephone_ne_permet_pas_detre_vis_cea8b = 0x7f0d0098;
    public static int s_chat_local_d5d88 = 0x7f0d0099;
    public static int s_chat_sans_reseau_3aa8b = 0x7f0d009a;
    public static int s_choisir_une_photo_93a42 = 0x7f0d009b;
    public static int s_choisissez_la_langue_de_norlera__49f7a = 0x7f0d009c;
    public static int s_clair_c7e20 = 0x7f0d009d;
    public static int s_commencer_62c3f = 0x7f0d009e;
    public static int s_compatible_avec_les_iphone_equipes_d_5bb37 = 0x7f0d009f;
    public static int s_compresser_les_images_94abf = 0x7f0d00a0;
    public static int s_compressions_71396 = 0x7f0d00a1;
    public static int s_comprimer_fort_et_vite_b9577 = 0x7f0d00a2;
    public static int s_comprimer_la_plaie_a0b8e = 0x7f0d00a3;
    public static int s_comprimez_en_rythme_f2071 = 0x7f0d00a4;
    public static int s_connecte_b69d0 = 0x7f0d00a5;
    public static int s_connexion_e3823 = 0x7f0d00a6;
    public static int s_connexion_en_cours_ac26d = 0x7f0d00a7;
    public static int s_contenu_du_kit_cfcbf = 0x7f0d00a8;
    public static int s_continuer_83d7c = 0x7f0d00a9;
    public static int s_continuez_jusqu_a_l_arrivee_des_seco_b7f83 = 0x7f0d00aa;
    public static int s_couvrez_avec_un_pansement_sterile_ou_33828 = 0x7f0d00ab;
    public static int s_couvrez_la_victime_parlez_lui_et_sur_bcde5 = 0x7f0d00ac;
    public static int s_couvrez_le_reste_du_corps_pour_evite_82b10 = 0x7f0d00ad;
    public static int s_cycle_46e4c = 0x7f0d00ae;
    public static int s_date_de_peremption_3dcd7 = 0x7f0d00af;
    public static int s_demandez_a_une_personne_proche_d_ouv_971f4 = 0x7f0d00b0;
    public static int s_demarrer_5bb4f = 0x7f0d00b1;
    public static int s_des_son_arrivee_allumez_le_et_suivez_af548 = 0x7f0d00b2;
    public static int s_desactive_photos_en_qualite_normale__35367 = 0x7f0d00b3;
    public static int s_desinfection_866eb = 0x7f0d00b4;
    public static int s_desserrer_7b0a6 = 0x7f0d00b5;
    public static int s_desserrez_col_ceinture_et_vetements__7fd75 = 0x7f0d00b6;
    public static int s_diabetique_conscient_61d44 = 0x7f0d00b7;
    public static int s_discutez_avec_les_personnes_a_proxim_951a8 = 0x7f0d00b8;
    public static int s_discutez_sans_internet_469a1 = 0x7f0d00b9;
    public static int s_distance_de_chacun_affichee_gps_si_p_006c2 = 0x7f0d00ba;
    public static int s_dites_bonjour_56345 = 0x7f0d00bb;
    public static int s_donnez_2_insufflations_bcdd4 = 0x7f0d00bc;
    public static int s_douleur_dans_la_poitrine_visage_qui__a1811 = 0x7f0d00bd;
    public static int s_duree_fb714 = 0x7f0d00be;
    public static int s_echanges_chiffres_aucun_message_cons_a8b26 = 0x7f0d00bf;
    public static int s_echangez_avec_les_personnes_proches__0e73e = 0x7f0d00c0;
    public static int s_elle_doit_rester_allongee_au_calme_p_d3175 = 0x7f0d00c1;
    public static int s_eloigner_de_la_source_329c4 = 0x7f0d00c2;
    public static int s_en_attente_de_voisins_0965c = 0x7f0d00c3;
    public static int s_en_cas_de_danger_vital_appelez_d_abo_9a7f1 = 0x7f0d00c4;
    public static int s_en_cas_de_doute_ou_si_le_malaise_dur_6dc40 = 0x7f0d00c5;
    public static int s_enfoncez_la_poitrine_de_5_a_6_cm_100_c5e5a = 0x7f0d00c6;
    public static int s_enregistrer_aed88 = 0x7f0d00c7;
    public static int s_envoi_en_cours_93239 = 0x7f0d00c8;
    public static int s_envoi_impossible_7956e = 0x7f0d00c9;
    public static int s_envoyer_770a1 = 0x7f0d00ca;
    public static int s_envoyer_l_alerte_sos_aee6c = 0x7f0d00cb;
    public static int s_envoyer_une_alerte_sos_6b555 = 0x7f0d00cc;
    public static int s_envoyer_une_photo_c980a = 0x7f0d00cd;
    public static int s_epuise_a_racheter_429e4 = 0x7f0d00ce;
    public static int s_epuise_d3984 = 0x7f0d00cf;
    public static int s_etape_par_etape_1fa13 = 0x7f0d00d0;
    public static int s_eteignez_les_flammes_eloignez_la_vic_7c48a = 0x7f0d00d1;
    public static int s_etouffement_0999e = 0x7f0d00d2;
    public static int s_ex_camille_e972d = 0x7f0d00d3;
    public static int s_expire_le_158e6 = 0x7f0d00d4;
    public static int s_expire_le_5d4c9 = 0x7f0d00d5;
    public static int s_expire_le_pensez_a_le_remplacer_fad56 = 0x7f0d00d6;
    public static int s_faire_rouler_ea484 = 0x7f0d00d7;
    public static int s_faites_asseoir_ou_allonger_la_person_a133a = 0x7f0d00d8;
    public static int s_faites_couler_de_l_eau_temperee_envi_1086e = 0x7f0d00d9;
    public static int s_fermer_7d206 = 0x7f0d00da;
    public static int s_gestes_7162e = 0x7f0d00db;
    public static int s_gestes_qui_sauvent_c5b6a = 0x7f0d00dc;
    public static int s_hemorragie_13e8a = 0x7f0d00dd;
    public static int s_image_non_disponible_821bd = 0x7f0d00de;
    public static int s_impossible_de_preparer_cette_image_2721b = 0x7f0d00df;
    public static int s_j_ai_besoin_d_aide_1f210 = 0x7f0d00e0;
    public static int s_jamais_59014 = 0x7f0d00e1;
    public static int s_kit_de_secours_produit_bientot_perim_163b5 = 0x7f0d00e2;
    public static int s_kit_pret_3c6d8 = 0x7f0d00e3;
    public static int s_l_app_doit_rester_ouverte_sur_chaque_acc4e = 0x7f0d00e4;
    public static int s_la_date_de_rappel_est_deja_passee_l__bdfa2 = 0x7f0d00e5;
    public static int s_la_personne_ne_peut_plus_parler_tous_3e3ea = 0x7f0d00e6;
    public static int s_langue_e7733 = 0x7f0d00e7;
    public static int s_le_bluetooth_est_desactive_activez_l_96c96 = 0x7f0d00e8;
    public static int s_le_mode_automatique_suit_les_reglage_72b26 = 0x7f0d00e9;
    public static int s_le_mode_automatique_suit_les_reglage_b306e = 0x7f0d00ea;
    public static int s_les_gestes_qui_sauvent_expliques_pas_79107 = 0x7f0d00eb;
    public static int s_les_messages_sautent_de_telephone_en_7e587 = 0x7f0d00ec;
    public static int s_les_numeros_de_l_accueil_des_guides__58c93 = 0x7f0d00ed;
    public static int s_lld_a_verifier_14778 = 0x7f0d00ee;
    public static int s_lld_element_s_a_verifier_17541 = 0x7f0d00ef;
    public static int s_lld_etapes_lld_min_62e79 = 0x7f0d00f0;
    public static int s_lld_min_22b8c = 0x7f0d00f1;
    public static int s_lld_min_eb05c = 0x7f0d00f2;
    public static int s_lld_produits_suivis_1fb45 = 0x7f0d00f3;
    public static int s_maintenir_la_pression_a1e3a = 0x7f0d00f4;
    public static int s_malaise_0a330 = 0x7f0d00f5;
    public static int s_manuvre_de_heimlich_c82cf = 0x7f0d00f6;
    public static int s_massage_cardiaque_82b83 = 0x7f0d00f7;
    public static int s_me_contacter_91c46 = 0x7f0d00f8;
    public static int s_me_prevenir_e452f = 0x7f0d00f9;
    public static int s_me_rendre_invisible_5fdc2 = 0x7f0d00fa;
    public static int s_medical_4b386 = 0x7f0d00fb;
    public static int s_medical_et_pompiers_7d5f4 = 0x7f0d00fc;
    public static int s_medicaments_1b423 = 0x7f0d00fd;
    public static int s_merci_pour_votre_soutien_30478 = 0x7f0d00fe;
    public static int s_message_4c2a8 = 0x7f0d00ff;
    public static int s_mettre_au_repos_b2173 = 0x7f0d0100;
    public static int s_minuteur_de_massage_b06c6 = 0x7f0d0101;
    public static int s_modifier_898c0 = 0x7f0d0102;
    public static int s_mon_kit_5272e = 0x7f0d0103;
    public static int s_n_enlevez_jamais_un_objet_plante_dan_4efdc = 0x7f0d0104;
    public static int s_ne_donnez_rien_a_boire_ni_a_manger_s_03e04 = 0x7f0d0105;
    public static int s_ne_pas_arreter_cf26e = 0x7f0d0106;
    public static int s_ne_percez_pas_les_cloques_n_applique_ff03e = 0x7f0d0107;
    public static int s_nom_ex_pansements_5daca = 0x7f0d0108;
    public static int s_nourrisson_femme_enceinte_ou_personn_a61cc = 0x7f0d0109;
    public static int s_nouveau_produit_69cc8 = 0x7f0d010a;
    public static int s_numeros_d_urgence_6b467 = 0x7f0d010b;
    public static int s_offrir_un_cafe_sur_ko_fi_cdc88 = 0x7f0d010c;
    public static int s_outils_7a095 = 0x7f0d010d;
    public static int s_ouvrir_dans_plans_e721e = 0x7f0d010e;
    public static int s_ouvrir_les_reglages_de_langue_9248c = 0x7f0d010f;
    public static int s_pansements_9e02f = 0x7f0d0110;
    public static int s_partager_ma_position_3fb9a = 0x7f0d0111;
    public static int s_partager_ma_position_pour_la_distanc_e8af6 = 0x7f0d0112;
    public static int s_pause_105b2 = 0x7f0d0113;
    public static int s_pays_6c513 = 0x7f0d0114;
    public static int s_penchez_la_en_avant_et_donnez_5_claq_5d9e2 = 0x7f0d0115;
    public static int s_perime_le_e547d = 0x7f0d0116;
    public static int s_personne_n_est_connecte_pour_le_mome_66c38 = 0x7f0d0117;
    public static int s_personne_n_est_connecte_pour_le_mome_dd295 = 0x7f0d0118;
    public static int s_photo_c03d5 = 0x7f0d0119;
    public static int s_photo_toucher_pour_agrandir_fdfe7 = 0x7f0d011a;
    public static int s_placer_le_bras_ba4be = 0x7f0d011b;
    public static int s_placer_les_mains_10e1b = 0x7f0d011c;
    public static int s_placez_vous_derriere_entourez_sa_tai_15dc3 = 0x7f0d011d;
    public static int s_pliez_le_bras_le_plus_proche_de_vous_f2cf5 = 0x7f0d011e;
    public static int s_pls_697f3 = 0x7f0d011f;
    public static int s_police_5dac7 = 0x7f0d0120;
    public static int s_pompiers_f1ba4 = 0x7f0d0121;
    public static int s_portee_d_environ_10_a_50_metres_b9844 = 0x7f0d0122;
    public static int s_poser_les_bonnes_questions_b5852 = 0x7f0d0123;
    public static int s_position_laterale_5016a = 0x7f0d0124;
    public static int s_precisez_lieu_situation_ffea4 = 0x7f0d0125;
    public static int s_prendre_une_photo_e6d50 = 0x7f0d0126;
    public static int s_prenez_l_autre_main_et_posez_le_dos__aac81 = 0x7f0d0127;
    public static int s_preparer_4c68d = 0x7f0d0128;
    public static int s_pret_a_aider_3738a = 0x7f0d0129;
    public static int s_pret_a_commencer_38b34 = 0x7f0d012a;
    public static int s_produit_e30e2 = 0x7f0d012b;
    public static int s_proteger_54817 = 0x7f0d012c;
    public static int s_quand_appeler_le_15_94e12 = 0x7f0d012d;
    public static int s_quantite_lld_6e48a = 0x7f0d012e;
    public static int s_que_ressent_elle_depuis_quand_a_t_el_48587 = 0x7f0d012f;
    public static int s_rappel_le_a_9_h_c195c = 0x7f0d0130;
    public static int s_rappels_de_peremption_d960a = 0x7f0d0131;
    public static int s_reception_de_la_photo_ff184 = 0x7f0d0132;
    public static int s_recherche_de_personnes_a_proximite_0ab1b = 0x7f0d0133;
    public static int s_recherche_impossible_1858d = 0x7f0d0134;
    public static int s_reconnaitre_l_etouffement_f8594 = 0x7f0d0135;
    public static int s_reconnaitre_les_signes_66141 = 0x7f0d0136;
    public static int s_refroidir_15_min_6d524 = 0x7f0d0137;
    public static int s_refroidir_15_minutes_e49ea = 0x7f0d0138;
    public static int s_reglages_066a5 = 0x7f0d0139;
    public static int s_reinitialiser_7e01b = 0x7f0d013a;
    public static int s_repetez_5_claques_puis_5_compression_a93af = 0x7f0d013b;
    public static int s_retirez_les_lunettes_agenouillez_vou_485af = 0x7f0d013c;
    public static int s_saignement_abondant_09b5e = 0x7f0d013d;
    public static int s_saisir_main_et_genou_b359d = 0x7f0d013e;
    public static int s_samu_cd270 = 0x7f0d013f;
    public static int s_sans_peremption_48cc2 = 0x7f0d0140;
    public static int s_secouez_doucement_les_epaules_et_par_db070 = 0x7f0d0141;
    public static int s_norlera_relie_directement_les_ip_4684e = 0x7f0d0142;
    public static int s_norlera_relie_directement_les_te_79ea6 = 0x7f0d0143;
    public static int s_si_elle_est_consciente_et_pense_a_un_30d7b = 0x7f0d0144;
    public static int s_si_elle_perd_connaissance_12617 = 0x7f0d0145;
    public static int s_si_la_situation_est_grave_appelez_le_7f361 = 0x7f0d0146;
    public static int s_si_la_situation_est_grave_appelez_le_d7ce0 = 0x7f0d0147;
    public static int s_si_le_saignement_continue_29104 = 0x7f0d0148;
    public static int s_sombre_19bdc = 0x7f0d0149;
    public static int s_son_du_metronome_ff0aa = 0x7f0d014a;
    public static int s_soutenir_2f5e4 = 0x7f0d014b;
    public static int s_stabiliser_4c2a8 = 0x7f0d014c;
    public static int s_suivez_votre_trousse_et_soyez_alerte_69f36 = 0x7f0d014d;
    public static int s_supprimer_ccfd9 = 0x7f0d014e;
    public static int s_supprimer_ce_produit_2fc70 = 0x7f0d014f;
    public static int s_supprimer_le_produit_f18ea = 0x7f0d0150;
    public static int s_sur_un_bras_ou_une_jambe_en_dernier__101dc = 0x7f0d0151;
    public static int s_surveiller_34fbe = 0x7f0d0152;
    public static int s_termine_da538 = 0x7f0d0153;
    public static int s_terminee_8b601 = 0x7f0d0154;
    public static int s_tirez_sur_le_genou_pour_faire_rouler_22144 = 0x7f0d0155;
    public static int s_toujours_pret_163c3 = 0x7f0d0156;
    public static int s_tout_est_en_ordre_e9162 = 0x7f0d0157;
    public static int s_tout_voir_ca853 = 0x7f0d0158;
    public static int s_un_kit_a_jour_7186a = 0x7f0d0159;
    public static int s_une_fois_le_saignement_ralenti_fixez_532dc = 0x7f0d015a;
    public static int s_une_personne_inconsciente_qui_ne_res_5190c = 0x7f0d015b;
    public static int s_urgences_414b3 = 0x7f0d015c;
    public static int s_utiliser_le_defibrillateur_05df0 = 0x7f0d015d;
    public static int s_verifier_la_reaction_63784 = 0x7f0d015e;
    public static int s_verifier_la_respiration_dfefc = 0x7f0d015f;
    public static int s_via_lld_relais_8e4a2 = 0x7f0d0160;
    public static int s_via_lld_relais_a7cc4 = 0x7f0d0161;
    public static int s_victime_sur_le_dos_sur_une_surface_d_e072d = 0x7f0d0162;
    public static int s_visibilite_impossible_a16a9 = 0x7f0d0163;
    public static int s_votre_alerte_sera_envoyee_a_tous_les_c2426 = 0x7f0d0164;
    public static int s_votre_kit_est_pret_a_lld_1e14a = 0x7f0d0165;
    public static int s_votre_kit_est_vide_a1a0e = 0x7f0d0166;
    public static int s_votre_position_approximative_sera_jo_784d0 = 0x7f0d0167;
    public static int s_votre_prenom_visible_par_les_autres_8cbb6 = 0x7f0d0168;
    public static int s_vous_254ca = 0x7f0d0169;
    public static int s_vous_etes_connecte_vos_messages_arri_b9930 = 0x7f0d016a;
    public static int s_wi_fi_coupe_le_chat_passe_en_bluetoo_3fe62 = 0x7f0d016b;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_NorleRa = 0x7f0e010f;

    private style() {
    }
  }

  public static final class xml {
    public static int _generated_res_locale_config = 0x7f100000;
    public static int file_paths = 0x7f100001;

    private xml() {
    }
  }
}
