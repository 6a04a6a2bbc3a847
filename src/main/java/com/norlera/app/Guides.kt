/*
 * Defines the fixed, in-memory library of first-aid guides as a singleton object that is built
 * once, on first access. Each guide is a FirstAidGuide value with an id, French display text, a
 * Material icon, a Brand color, a minutes figure, an optional warning and an ordered list of
 * GuideStep entries. The six guides are gathered into essentials in a fixed order, and byId finds
 * a guide in that list by its id. Every property is a val holding immutable data, so every caller
 * shares the same instances.
 */
package com.norlera.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Hotel
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.WaterDrop

/** Bibliothèque de 6 fiches premiers secours. */
object Guides {
    /**
     * Only this guide sets usesCprTimer to true; every other guide keeps the default of false. Its
     * fifth step tells the reader to use the timer shown below, which relies on that flag. It has
     * eight steps, the most of the six guides, and byId finds it by the id "cpr".
     */
    val cpr = FirstAidGuide(
        id = "cpr",
        title = "Massage cardiaque",
        subtitle = "Arrêt cardiaque",
        icon = Icons.Filled.Favorite,
        color = Brand.rescue,
        minutes = 3,
        usesCprTimer = true,
        warning = "Une personne inconsciente qui ne respire pas, ou respire anormalement (gasps), est en arrêt cardiaque. Chaque minute compte.",
        steps = listOf(
            GuideStep("Vérifier la réaction", "Secouez doucement les épaules et parlez fort : « Vous m'entendez ? ». Pas de réponse = inconscient."),
            GuideStep("Appeler les secours", "Appelez le 15 ou le 112 en mode haut-parleur. Demandez à un témoin d'apporter un défibrillateur (DAE)."),
            GuideStep("Vérifier la respiration", "Basculez la tête en arrière, soulevez le menton. Regardez la poitrine pendant 10 secondes maximum."),
            GuideStep("Placer les mains", "Victime sur le dos, sur une surface dure. Talon d'une main au centre de la poitrine, l'autre main par-dessus, bras tendus."),
            GuideStep("Comprimer fort et vite", "Enfoncez la poitrine de 5 à 6 cm, 100 à 120 fois par minute. Laissez la poitrine remonter complètement. Utilisez le minuteur ci-dessous."),
            GuideStep("Alterner si vous êtes formé", "30 compressions, puis 2 insufflations bouche-à-bouche. Sinon, continuez sans interruption."),
            GuideStep("Utiliser le défibrillateur", "Dès son arrivée, allumez-le et suivez les instructions vocales. Ne vous arrêtez que s'il le demande."),
            GuideStep("Ne pas arrêter", "Continuez jusqu'à l'arrivée des secours ou la reprise d'une respiration normale. Relayez-vous toutes les 2 minutes."),
        ),
    )

    /**
     * Six steps, with the warning kept apart from them. It uses Brand.rescueDeep, not the
     * Brand.rescue used by cpr, so the two guides get different colors.
     */
    val bleeding = FirstAidGuide(
        id = "bleeding",
        title = "Hémorragie",
        subtitle = "Saignement abondant",
        icon = Icons.Filled.WaterDrop,
        color = Brand.rescueDeep,
        minutes = 2,
        warning = "N'enlevez jamais un objet planté dans la plaie. Protégez vos mains avec un gant ou un sac plastique si possible.",
        steps = listOf(
            GuideStep("Appeler les secours", "Appelez le 15 ou demandez à quelqu'un de le faire, en précisant le lieu et la gravité."),
            GuideStep("Allonger la victime", "Elle doit rester allongée, au calme, pour limiter le risque de malaise."),
            GuideStep("Comprimer la plaie", "Appuyez directement et fermement sur la plaie avec la main protégée, un tissu propre ou une compresse. Ne relâchez pas."),
            GuideStep("Maintenir la pression", "Une fois le saignement ralenti, fixez un pansement compressif ou une bande serrée. Gardez la pression."),
            GuideStep("Si le saignement continue", "Sur un bras ou une jambe, en dernier recours : posez un garrot 5 cm au-dessus de la plaie, serrez jusqu'à l'arrêt et notez l'heure."),
            GuideStep("Surveiller", "Couvrez la victime, parlez-lui et surveillez sa respiration et sa conscience jusqu'aux secours."),
        ),
    )

    /**
     * Five steps. The warning lists the cases where the abdominal thrusts in the steps must not be
     * used (infants, pregnancy, very heavy build), so editing the steps without the warning would
     * drop those limits. The last step sends the reader to cardiac massage in its text only, and
     * no link to the cpr guide is stored.
     */
    val choking = FirstAidGuide(
        id = "choking",
        title = "Étouffement",
        subtitle = "Manœuvre de Heimlich",
        icon = Icons.Filled.Air,
        color = Brand.sky,
        minutes = 2,
        warning = "Nourrisson, femme enceinte ou personne très corpulente : pas de Heimlich. Pour un nourrisson, alternez 5 claques dans le dos et 5 compressions thoraciques.",
        steps = listOf(
            GuideStep("Reconnaître l'étouffement", "La personne ne peut plus parler, tousser ni respirer, porte les mains à sa gorge. Si elle tousse, encouragez-la à continuer."),
            GuideStep("5 claques dans le dos", "Penchez-la en avant et donnez 5 claques vigoureuses entre les omoplates avec le plat de la main."),
            GuideStep("5 compressions abdominales", "Placez-vous derrière, entourez sa taille, poing fermé au-dessus du nombril. Tirez d'un coup sec vers vous et vers le haut."),
            GuideStep("Alterner", "Répétez 5 claques puis 5 compressions jusqu'à ce que l'objet soit expulsé."),
            GuideStep("Si elle perd connaissance", "Allongez-la, appelez le 15 et commencez immédiatement le massage cardiaque."),
        ),
    )

    /**
     * The subtitle says to cool for 15 minutes while minutes is 2. The two are independent values,
     * so changing one does not update the other.
     */
    val burn = FirstAidGuide(
        id = "burn",
        title = "Brûlure",
        subtitle = "Refroidir 15 min",
        icon = Icons.Filled.LocalFireDepartment,
        color = Brand.amber,
        minutes = 2,
        warning = "Ne percez pas les cloques. N'appliquez ni beurre, ni pommade, ni glace.",
        steps = listOf(
            GuideStep("Éloigner de la source", "Éteignez les flammes, éloignez la victime de la chaleur. Retirez bijoux et vêtements non collés à la peau."),
            GuideStep("Refroidir 15 minutes", "Faites couler de l'eau tempérée (environ 15 à 25 °C) sur la brûlure, en filet doux, pendant 15 minutes."),
            GuideStep("Protéger", "Couvrez avec un pansement stérile ou un film alimentaire propre posé sans serrer."),
            GuideStep("Quand appeler le 15", "Brûlure plus grande que la paume de la victime, au visage, aux mains, aux organes génitaux, profonde, ou chez un enfant."),
            GuideStep("Surveiller", "Couvrez le reste du corps pour éviter le froid et surveillez l'état de la victime."),
        ),
    )

    /**
     * The id "recovery" differs from the displayed title "PLS", so lookups must pass the id and
     * not the title. The warning limits this guide to unconscious people who breathe normally and
     * points to cardiac massage otherwise, again only in text.
     */
    val recovery = FirstAidGuide(
        id = "recovery",
        title = "PLS",
        subtitle = "Position latérale",
        icon = Icons.Filled.Hotel,
        color = Brand.calm,
        minutes = 3,
        warning = "À utiliser uniquement si la personne est inconsciente mais respire normalement. Si elle ne respire pas : massage cardiaque.",
        steps = listOf(
            GuideStep("Préparer", "Retirez les lunettes. Agenouillez-vous à côté de la victime allongée sur le dos, jambes allongées."),
            GuideStep("Placer le bras", "Pliez le bras le plus proche de vous à angle droit, paume vers le haut."),
            GuideStep("Saisir main et genou", "Prenez l'autre main et posez le dos de sa main contre sa joue. Avec l'autre main, saisissez le genou opposé et pliez-le."),
            GuideStep("Faire rouler", "Tirez sur le genou pour faire rouler la victime vers vous, sur le côté."),
            GuideStep("Stabiliser", "Ajustez la jambe du dessus à angle droit. Ouvrez sa bouche et penchez la tête en arrière pour dégager les voies aériennes."),
            GuideStep("Appeler et surveiller", "Appelez le 15 et surveillez la respiration en continu jusqu'à l'arrivée des secours."),
        ),
    )

    /**
     * Six steps, colored with Brand.purple. The warning gives the signs that call for contacting
     * emergency services at once, before any step applies.
     */
    val discomfort = FirstAidGuide(
        id = "discomfort",
        title = "Malaise",
        subtitle = "Reconnaître les signes",
        icon = Icons.Filled.MonitorHeart,
        color = Brand.purple,
        minutes = 2,
        warning = "Douleur dans la poitrine, visage qui s'affaisse, bras sans force, difficulté à parler : appelez immédiatement le 15.",
        steps = listOf(
            GuideStep("Mettre au repos", "Faites asseoir ou allonger la personne. Rassurez-la et restez avec elle."),
            GuideStep("Poser les bonnes questions", "Que ressent-elle ? Depuis quand ? A-t-elle une maladie, un traitement, du diabète ?"),
            GuideStep("Desserrer", "Desserrez col, ceinture et vêtements serrés. Assurez-vous qu'elle ait de l'air."),
            GuideStep("Diabétique conscient", "Si elle est consciente et pense à une hypoglycémie, donnez-lui du sucre (3 morceaux ou un jus de fruit)."),
            GuideStep("Appeler le 15", "En cas de doute ou si le malaise dure, appelez le 15 et suivez les conseils du médecin régulateur."),
            GuideStep("Surveiller", "Ne donnez rien à boire ni à manger. Si elle perd connaissance, vérifiez sa respiration."),
        ),
    )

    /**
     * This list must come after the six guide declarations, because object properties are
     * initialized from top to bottom. It holds the guides in this order: cpr, bleeding, choking,
     * burn, recovery, discomfort. A guide declared above but not added here is never returned by
     * byId, so a new guide needs both its own val and an entry in this list.
     */
    val essentials = listOf(cpr, bleeding, choking, burn, recovery, discomfort)

    /**
     * Searches essentials in order, comparing id by exact, case-sensitive String equality, and
     * returns the first match or null. For example, byId("burn") returns burn, while byId("Burn")
     * or byId("") returns null. The six ids are distinct, so at most one guide can match. If an id
     * were ever duplicated, the guide earlier in essentials would win.
     */
    fun byId(id: String): FirstAidGuide? = essentials.firstOrNull { it.id == id }
}
