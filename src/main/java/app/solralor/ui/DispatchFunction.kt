package app.solralor.ui

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import java.net.Socket
import org.mariadb.jdbc.Configuration
import org.mariadb.jdbc.HostAddress
import org.mariadb.jdbc.client.ColumnDecoder
import org.mariadb.jdbc.client.DataType
import org.mariadb.jdbc.client.ReadableByteBuf
import org.mariadb.jdbc.client.column.BigDecimalColumn
import org.mariadb.jdbc.client.column.BitColumn
import org.mariadb.jdbc.client.column.BlobColumn
import org.mariadb.jdbc.client.column.DateColumn
import org.mariadb.jdbc.client.column.DoubleColumn
import org.mariadb.jdbc.client.column.FloatColumn
import org.mariadb.jdbc.client.column.GeometryColumn
import org.mariadb.jdbc.client.column.JsonColumn
import org.mariadb.jdbc.client.column.SignedBigIntColumn
import org.mariadb.jdbc.client.column.SignedIntColumn
import org.mariadb.jdbc.client.column.SignedMediumIntColumn
import org.mariadb.jdbc.client.column.SignedSmallIntColumn
import org.mariadb.jdbc.client.column.SignedTinyIntColumn
import org.mariadb.jdbc.client.column.StringColumn
import org.mariadb.jdbc.client.column.TimeColumn
import org.mariadb.jdbc.client.column.TimestampColumn
import org.mariadb.jdbc.client.column.UnsignedBigIntColumn
import org.mariadb.jdbc.client.column.UnsignedIntColumn
import org.mariadb.jdbc.client.column.UnsignedMediumIntColumn
import org.mariadb.jdbc.client.column.UnsignedSmallIntColumn
import org.mariadb.jdbc.client.column.UnsignedTinyIntColumn
import org.mariadb.jdbc.client.column.UuidColumn
import org.mariadb.jdbc.client.column.YearColumn
import org.mariadb.jdbc.client.impl.ConnectionHelper
import org.mariadb.jdbc.client.socket.impl.SocketHandlerFunction
import org.mariadb.jdbc.client.socket.impl.SocketUtility

// Shared callback: window insets, column decoders and socket creation, chosen by kind
class DispatchFunction(
    private val kind: Int,
) : OnApplyWindowInsetsListener,
    DataType.ColumnConstructor,
    SocketHandlerFunction {
    /**
     * Kind 0 pads the view. Every other kind treats the view as DrawerLayout, so a different view type
     * throws ClassCastException.
     */
    override fun onApplyWindowInsets(
        view: View,
        insets: WindowInsetsCompat,
    ): WindowInsetsCompat =
        when (kind) {
            0 -> { // aplicarMargenesBarrasSistema
                val barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
                view.setPadding(barInsets.left, barInsets.top, barInsets.right, barInsets.bottom)
                // The insets are returned unchanged, so children still receive them.
                insets
            }
            else -> { // gestionarContenidoInsets
                val drawer = view as DrawerLayout
                val systemInsets = insets.systemWindowInsets
                val hasTopBar = systemInsets.top > 0
                drawer.setChildInsets(insets, hasTopBar)
                insets.consumeSystemWindowInsets()
            }
        }

    /**
     * Kinds 1–22 each pick one decoder, and every other kind, including 0 and 24, yields
     * TimeColumn. All arguments are forwarded unchanged. Signedness comes from the kind alone, and
     * isSigned is only passed through.
     */
    override fun create(
        reader: ReadableByteBuf,
        metadataSkip: Int,
        columnInfo: Long,
        dataType: DataType,
        decimals: Byte,
        maxWidth: Int,
        isSigned: IntArray,
        decoder: String?,
        precision: String?,
    ): ColumnDecoder =
        when (kind) {
            // Each instance implements three interfaces, but its kind only makes sense for the one
            // it was created for. For example, kind 24 used as a decoder still produces
            // TimeColumn.
            1 -> UuidColumn(reader, metadataSkip, columnInfo, dataType, decimals, maxWidth, isSigned, decoder, precision)
            2 -> BigDecimalColumn(reader, metadataSkip, columnInfo, dataType, decimals, maxWidth, isSigned, decoder, precision)
            3 -> YearColumn(reader, metadataSkip, columnInfo, dataType, decimals, maxWidth, isSigned, decoder, precision)
            4 -> SignedTinyIntColumn(reader, metadataSkip, columnInfo, dataType, decimals, maxWidth, isSigned, decoder, precision)
            5 -> BitColumn(reader, metadataSkip, columnInfo, dataType, decimals, maxWidth, isSigned, decoder, precision)
            6 -> JsonColumn(reader, metadataSkip, columnInfo, dataType, decimals, maxWidth, isSigned, decoder, precision)
            7 -> UnsignedTinyIntColumn(reader, metadataSkip, columnInfo, dataType, decimals, maxWidth, isSigned, decoder, precision)
            8 -> BlobColumn(reader, metadataSkip, columnInfo, dataType, decimals, maxWidth, isSigned, decoder, precision)
            9 -> SignedSmallIntColumn(reader, metadataSkip, columnInfo, dataType, decimals, maxWidth, isSigned, decoder, precision)
            10 -> GeometryColumn(reader, metadataSkip, columnInfo, dataType, decimals, maxWidth, isSigned, decoder, precision)
            11 -> UnsignedSmallIntColumn(reader, metadataSkip, columnInfo, dataType, decimals, maxWidth, isSigned, decoder, precision)
            12 ->
                SignedIntColumn(
                    reader,
                    metadataSkip,
                    columnInfo,
                    dataType,
                    decimals,
                    maxWidth,
                    isSigned,
                    decoder,
                    precision,
                )
            13 -> DoubleColumn(reader, metadataSkip, columnInfo, dataType, decimals, maxWidth, isSigned, decoder, precision)
            14 -> UnsignedIntColumn(reader, metadataSkip, columnInfo, dataType, decimals, maxWidth, isSigned, decoder, precision)
            15 -> FloatColumn(reader, metadataSkip, columnInfo, dataType, decimals, maxWidth, isSigned, decoder, precision)
            16 -> StringColumn(reader, metadataSkip, columnInfo, dataType, decimals, maxWidth, isSigned, decoder, precision)
            17 ->
                TimestampColumn(
                    reader,
                    metadataSkip,
                    columnInfo,
                    dataType,
                    decimals,
                    maxWidth,
                    isSigned,
                    decoder,
                    precision,
                )
            18 ->
                SignedBigIntColumn(
                    reader,
                    metadataSkip,
                    columnInfo,
                    dataType,
                    decimals,
                    maxWidth,
                    isSigned,
                    decoder,
                    precision,
                )
            19 ->
                UnsignedBigIntColumn(
                    reader,
                    metadataSkip,
                    columnInfo,
                    dataType,
                    decimals,
                    maxWidth,
                    isSigned,
                    decoder,
                    precision,
                )
            20 ->
                SignedMediumIntColumn(
                    reader,
                    metadataSkip,
                    columnInfo,
                    dataType,
                    decimals,
                    maxWidth,
                    isSigned,
                    decoder,
                    precision,
                )
            21 ->
                UnsignedMediumIntColumn(
                    reader,
                    metadataSkip,
                    columnInfo,
                    dataType,
                    decimals,
                    maxWidth,
                    isSigned,
                    decoder,
                    precision,
                )
            22 -> DateColumn(reader, metadataSkip, columnInfo, dataType, decimals, maxWidth, isSigned, decoder, precision)
            else -> TimeColumn(reader, metadataSkip, columnInfo, dataType, decimals, maxWidth, isSigned, decoder, precision)
        }

    override fun apply(
        configuration: Configuration,
        hostAddress: HostAddress?,
    ): Socket =
        when (kind) {
            // Only kind 24 uses ConnectionHelper.standardSocket. Every other kind goes to
            // SocketUtility's handler, and a null hostAddress is passed through as is.
            24 -> ConnectionHelper.standardSocket(configuration, hostAddress)
            else -> SocketUtility.getSocketHandler().apply(configuration, hostAddress)
        }
}
