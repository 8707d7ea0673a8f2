package model

/** A plain notification with a title and a text. */
class SystemNoticeData(
    val notifyId: Int,
    val channelId: String,
    val channelName: String,
    val title: String,
    val content: String
) : NoticeData()
