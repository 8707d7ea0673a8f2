/*
 * Shared parent of CgmNoticeData and SystemNoticeData, adding only the runtimeType tag.
 */
package model

/** What the foreground notification shows; runtimeType tells which kind was stored. */
open class NoticeData {
    var runtimeType: String? = null
}
