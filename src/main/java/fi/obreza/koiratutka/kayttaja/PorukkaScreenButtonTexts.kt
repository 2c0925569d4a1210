/*
 * Supplies the Finnish labels for the group screen's buttons as composable lambdas that fit a
 * button's content slot.
 */
package fi.obreza.koiratutka.kayttaja

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import fi.obreza.koiratutka.yhteinen.Varit

/**
 * Each lambda takes a RowScope receiver to match the button content type but never uses it.
 */
@Suppress("UnusedReceiverParameter")
object PorukkaScreenButtonTexts {
    /**
     * Stored as object vals, so every caller reuses one lambda instance.
     */
    internal val closeLambda: @Composable RowScope.() -> Unit = {
        Text("Sulje")
    }

    internal val joinWithCodeLambda: @Composable RowScope.() -> Unit = {
        Text("Liity porukkaan koodilla")
    }

    internal val createGroupLambda: @Composable RowScope.() -> Unit = {
        Text("Luo uusi porukka")
    }

    internal val cancelLambda: @Composable RowScope.() -> Unit = {
        Text("Peruuta")
    }

    internal val shareLambda: @Composable RowScope.() -> Unit = {
        Text("Jaa")
    }

    internal val copyLambda: @Composable RowScope.() -> Unit = {
        Text("Kopioi")
    }

    internal val newCodeLambda: @Composable RowScope.() -> Unit = {
        Text("Uusi koodi")
    }

    /**
     * Only this label sets its own color, from Varit.
     */
    internal val deleteLambda: @Composable RowScope.() -> Unit = {
        Text(
            "Poista",
            color = Varit.oranssi,
        )
    }

    /**
     * Same text as cancelLambda, but a separate value.
     */
    internal val cancelDialogLambda: @Composable RowScope.() -> Unit = {
        Text("Peruuta")
    }
}
