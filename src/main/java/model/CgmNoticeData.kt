package model

/** A glucose reading (time, glucose, glucoseUnit, trend) or, without one, a content text. */
class CgmNoticeData(
    val notifyId: Int,
    val channelId: String,
    val channelName: String,
    val appName: String,
    val time: String?,
    val content: String,
    val glucose: String?,
    val glucoseUnit: String?,
    val trend: String?,
    val viewSupport: Int
) : NoticeData()
