/*
 * One object serves as three unrelated callbacks, and the kind given at construction picks the
 * branch in each. As a window-insets listener, kind 0 pads a view and any other kind hands the
 * insets to a DrawerLayout. As a MariaDB column constructor, the driver passes each column's
 * buffer and metadata to create, and the kind alone picks the decoder class. As a socket function,
 * the kind picks how the raw socket is opened for a host. The object keeps no state besides kind,
 * so one instance can be shared.
 */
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
                // Asking for system bars and the IME together makes the padding also clear the
                // on-screen keyboard while it is open.
                val barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
                view.setPadding(barInsets.left, barInsets.top, barInsets.right, barInsets.bottom)
                // The insets are returned unconsumed, so child views still receive them.
                insets
            }
            else -> { // gestionarContenidoInsets
                val drawer = view as DrawerLayout
                val systemInsets = insets.systemWindowInsets
                // A top inset above zero means a status bar takes space. For example, a top of 0
                // in full screen passes false, so the drawer is not told to draw a status bar
                // background.
                val hasTopBar = systemInsets.top > 0
                drawer.setChildInsets(insets, hasTopBar)
                // Consumed here, so the drawer's children get no further system window insets.
                insets.consumeSystemWindowInsets()
            }
        }

    /**
     * Kinds 1–22 each pick one decoder, and every other kind, including 0 and 24, yields
     * TimeColumn. All arguments are forwarded unchanged. Signedness comes from the kind alone, and
     * flags is only passed through.
     */
    override fun create(
        buf: ReadableByteBuf,
        charset: Int,
        length: Long,
        dataType: DataType,
        decimals: Byte,
        flags: Int,
        stringPos: IntArray,
        extTypeName: String?,
        extTypeFormat: String?,
    ): ColumnDecoder =
        when (kind) {
            // The same nine arguments appear in every branch. A new kind must keep this order,
            // because each decoder constructor takes them in this order.
            1 -> UuidColumn(buf, charset, length, dataType, decimals, flags, stringPos, extTypeName, extTypeFormat)
            2 -> BigDecimalColumn(buf, charset, length, dataType, decimals, flags, stringPos, extTypeName, extTypeFormat)
            3 -> YearColumn(buf, charset, length, dataType, decimals, flags, stringPos, extTypeName, extTypeFormat)
            // The signed and unsigned integer decoders are paired by kind: tinyint 4 and 7,
            // smallint 9 and 11, int 12 and 14, bigint 18 and 19, mediumint 20 and 21. Registering
            // the wrong kind of a pair for a column decodes it with the wrong signedness.
            4 -> SignedTinyIntColumn(buf, charset, length, dataType, decimals, flags, stringPos, extTypeName, extTypeFormat)
            5 -> BitColumn(buf, charset, length, dataType, decimals, flags, stringPos, extTypeName, extTypeFormat)
            6 -> JsonColumn(buf, charset, length, dataType, decimals, flags, stringPos, extTypeName, extTypeFormat)
            7 -> UnsignedTinyIntColumn(buf, charset, length, dataType, decimals, flags, stringPos, extTypeName, extTypeFormat)
            8 -> BlobColumn(buf, charset, length, dataType, decimals, flags, stringPos, extTypeName, extTypeFormat)
            9 -> SignedSmallIntColumn(buf, charset, length, dataType, decimals, flags, stringPos, extTypeName, extTypeFormat)
            10 -> GeometryColumn(buf, charset, length, dataType, decimals, flags, stringPos, extTypeName, extTypeFormat)
            11 -> UnsignedSmallIntColumn(buf, charset, length, dataType, decimals, flags, stringPos, extTypeName, extTypeFormat)
            12 ->
                SignedIntColumn(
                    buf,
                    charset,
                    length,
                    dataType,
                    decimals,
                    flags,
                    stringPos,
                    extTypeName,
                    extTypeFormat,
                )
            // Kind 13 is the double decoder and kind 15 the float one. The two are separate kinds,
            // so each must be registered for its own column type.
            13 -> DoubleColumn(buf, charset, length, dataType, decimals, flags, stringPos, extTypeName, extTypeFormat)
            14 -> UnsignedIntColumn(buf, charset, length, dataType, decimals, flags, stringPos, extTypeName, extTypeFormat)
            15 -> FloatColumn(buf, charset, length, dataType, decimals, flags, stringPos, extTypeName, extTypeFormat)
            // Kind 16 is the only string decoder. JSON, UUID and blob columns have their own
            // kinds, 6, 1 and 8.
            16 -> StringColumn(buf, charset, length, dataType, decimals, flags, stringPos, extTypeName, extTypeFormat)
            17 ->
                TimestampColumn(
                    buf,
                    charset,
                    length,
                    dataType,
                    decimals,
                    flags,
                    stringPos,
                    extTypeName,
                    extTypeFormat,
                )
            18 ->
                SignedBigIntColumn(
                    buf,
                    charset,
                    length,
                    dataType,
                    decimals,
                    flags,
                    stringPos,
                    extTypeName,
                    extTypeFormat,
                )
            19 ->
                UnsignedBigIntColumn(
                    buf,
                    charset,
                    length,
                    dataType,
                    decimals,
                    flags,
                    stringPos,
                    extTypeName,
                    extTypeFormat,
                )
            20 ->
                SignedMediumIntColumn(
                    buf,
                    charset,
                    length,
                    dataType,
                    decimals,
                    flags,
                    stringPos,
                    extTypeName,
                    extTypeFormat,
                )
            21 ->
                UnsignedMediumIntColumn(
                    buf,
                    charset,
                    length,
                    dataType,
                    decimals,
                    flags,
                    stringPos,
                    extTypeName,
                    extTypeFormat,
                )
            // Kind 22 decodes dates. Times come only from the else branch below, so an unlisted
            // kind silently becomes a time decoder.
            22 -> DateColumn(buf, charset, length, dataType, decimals, flags, stringPos, extTypeName, extTypeFormat)
            else -> TimeColumn(buf, charset, length, dataType, decimals, flags, stringPos, extTypeName, extTypeFormat)
        }

    /**
     * The configuration and host come from the driver and go through unchanged whichever branch is
     * taken.
     */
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
