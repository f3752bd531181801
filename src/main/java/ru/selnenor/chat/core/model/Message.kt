package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class Message(
    val id: String,
    @SerializedName("room_id")
    val roomId: String,
    @SerializedName("sender_id")
    val senderId: String,
    @SerializedName("sender_name")
    val senderName: String? = null,
    val content: String,
    
    // Медиа поля
    @SerializedName("media_url")
    val mediaUrl: String? = null,
    @SerializedName("media_type")
    val mediaType: String? = null, // тип медиа сообщения
    @SerializedName("media_file_name")
    val mediaFileName: String? = null,
    @SerializedName("media_mime_type")
    val mediaMimeType: String? = null,
    @SerializedName("media_file_size")
    val mediaFileSize: Long = 0L,
    @SerializedName("media_width")
    val mediaWidth: Int? = null,
    @SerializedName("media_height")
    val mediaHeight: Int? = null,
    @SerializedName("media_blur_hash")
    val mediaBlurHash: String? = null,
    @SerializedName("media_thumb_url")
    val mediaThumbUrl: String? = null,

    // Кружок-видеосообщение.
    @SerializedName("is_round")
    val isRound: Boolean = false,
    
    val status: String,
    @SerializedName("created_at")
    val createdAt: String,
    
    @SerializedName("seq")
    val seq: Long = 0L, // Sequence ID

    @SerializedName("client_id")
    val clientId: String? = null,

    /**
     * Bot support. Plain chat messages have all of these default.
     * Bot-authored ones carry an inline keyboard and the bot flag.
     */
    @SerializedName("reply_markup")
    val replyMarkup: InlineKeyboardMarkup? = null,

    @SerializedName("is_bot")
    val isBot: Boolean = false,

    /**
     * Rich-text entities over [content]. Null is treated as plain text.
     */
    @SerializedName("entities")
    val entities: List<MessageEntity>? = null,

    /**
     * Tombstone marker for deleted messages.
     */
    @SerializedName("is_deleted")
    val isDeleted: Boolean = false,

    /**
     * Timestamp of the most recent edit. Null = never edited.
     */
    @SerializedName("edit_date")
    val editDate: String? = null,

    /**
     * Thread context when this message is a comment in a comments thread.
     */
    @SerializedName("reply_to")
    val replyTo: ReplyInfo? = null,

    /**
     * Count of direct comments.
     */
    @SerializedName("reply_count")
    val replyCount: Int = 0,

    /**
     * Forward origin. When non-null, this message was forwarded
     * from another user. Null on regular messages.
     */
    @SerializedName("forward_from_user_id")
    val forwardFromUserId: String? = null,

    @SerializedName("forward_from_user_name")
    val forwardFromUserName: String? = null,

    /** 0 = not forwarded (default). */
    @SerializedName("forward_date")
    val forwardDate: Long = 0L,

    /**
     * Aggregated emoji reactions. Null/empty list = no reactions.
     *
     * `reactionViewedByMe` is true iff the current user has reacted on
     * this message.
     */
    val reactions: List<MessageReaction>? = null,

    @SerializedName("reaction_viewed_by_me")
    val reactionViewedByMe: Boolean = false,

    /**
     * Groups multiple messages into a single media album.
     * Null for messages outside an album.
     */
    @SerializedName("media_group_id")
    val mediaGroupId: String? = null,

    /**
     * Voice-message metadata. Null on non-voice messages.
     */
    @SerializedName("voice_duration_ms")
    val voiceDurationMs: Int? = null,

    @SerializedName("voice_waveform")
    val voiceWaveform: String? = null,

    @SerializedName("voice_transcript")
    val voiceTranscript: String? = null,

    @SerializedName("voice_transcript_lang")
    val voiceTranscriptLang: String? = null,

    /**
     * On-demand translation bundle. Null when the message isn't translated.
     */
    val translation: MessageTranslation? = null,

    /**
     * Inline poll payload. Null on regular messages.
     */
    val poll: Poll? = null,

    /**
     * Inline checklist payload. Null on regular messages.
     */
    val checklist: Checklist? = null,

    /**
     * Inline location payload. Null on regular messages.
     */
    val geo: Geo? = null,

    /**
     * Call metadata. Null on non-call messages.
     */
    val call: CallMetadata? = null,
)
