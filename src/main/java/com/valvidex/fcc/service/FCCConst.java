package com.valvidex.fcc.service;

/**
 * Constants of the Glory cash recycler (FCC).
 */
public interface FCCConst {

    /** The text shown for each status code of the recycler, indexed by the code. */
    String[] STATUS_STRING = {
        "Initialisation",
        "Monnayeur prêt",
        "Démarrage du rendu",
        "En attente de dépôt",
        "Comptage en cours",
        "Distribution en cours",
        "Retirer l'argent rejeté",
        "Retirer l'argent en sortie",
        "Réinitialisation en cours",
        "Annulation du rendu",
        "Calcul du rendu",
        "Annulation du dépôt",
        "Collecte en cours",
        "Erreur",
        "Mise à jour du logiciel",
        "Lecture du journal",
        "En attente de réapprovisionnement",
        "Comptage du réapprovisionnement",
        "Déverrouillage en cours",
        "En attente d'inventaire",
        "Montant de dépôt fixé",
        "Montant de distribution fixé"};
}
