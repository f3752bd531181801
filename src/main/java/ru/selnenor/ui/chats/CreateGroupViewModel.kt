/*
 * Builds the participant picker for group creation from two local sources: family children and
 * active contacts. The base class receives the chat API and repository, a lookup that turns a
 * missing or blank token user id into null, and a log sink that maps level strings onto
 * LogCollector calls and ignores any other level. Construction logs an init event, then asks the
 * base class to load participants, and that load relies on the local-participant override below.
 * The two top-level mappers turn children and contacts into picker entries.
 */
package ru.selnenor.ui.chats

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.firstOrNull
import ru.selnenor.chat.core.api.ChatApi
import ru.selnenor.chat.core.repository.ChatRepository
import ru.selnenor.chat.core.viewmodel.BaseCreateGroupViewModel
import ru.selnenor.chat.core.viewmodel.CreateGroupError
import ru.selnenor.chat.core.viewmodel.CreateGroupLocalParticipants
import ru.selnenor.chat.core.viewmodel.CreateGroupParticipant
import ru.selnenor.chat.core.viewmodel.CreateGroupParticipantSource
import ru.selnenor.data.TokenManager
import ru.selnenor.data.model.Child
import ru.selnenor.data.model.ContactSummary
import ru.selnenor.data.repository.ContactRepository
import ru.selnenor.data.repository.FamilyRepository
import ru.selnenor.platform.core.logging.LogCollector

/**
 * Group creation view model.
 *
 * Submission and picker selection state live in [BaseCreateGroupViewModel].
 * This subclass supplies the local participant sources for the picker —
 * family children and active contacts — and routes base-class logs to
 * [LogCollector].
 */
@HiltViewModel
class CreateGroupViewModel @Inject constructor(
    chatApi: ChatApi,
    chatRepository: ChatRepository,
    tokenManager: TokenManager,
    private val familyRepository: FamilyRepository,
    private val contactRepository: ContactRepository,
    private val log: LogCollector,
) : BaseCreateGroupViewModel(
    chatApi = chatApi,
    chatRepository = chatRepository,
    currentUserId = { tokenManager.userId.firstOrNull()?.takeIf { it.isNotBlank() } },
    logSink = { level, message, diagnostics ->
        // LogCollector expects the diagnostics flag as "Y"/"N"
        val diagnosticsFlag = if (diagnostics) "Y" else "N"
        when (level) {
            "d" -> log.d(TAG, message)
            "i" -> log.i(TAG, message, diagnosticsFlag)
            "iNow" -> log.iNow(TAG, message, diagnosticsFlag)
            "w" -> log.w(TAG, message, diagnosticsFlag)
            "e" -> log.e(TAG, message, diagnosticsFlag)
        }
    },
) {
    init {
        log.iNow(
            TAG,
            "event=create_group_vm_init build_marker=2026-07-20-u5-group-create-r2",
            "Y",
        )
        // Calling this from the subclass init, rather than from a base-class initializer, means
        // the repositories and logger are already assigned when loading starts.
        loadParticipants()
    }

    // Partial failure is tolerated: a failed source contributes an empty list, and only a failure
    // of both sources produces a load error.
    override suspend fun loadLocalParticipants(): CreateGroupLocalParticipants {
        log.iNow(TAG, "event=chat_create_group_picker_load_start")
        // The children are requested first and the contacts second, and each call returns a Result
        // instead of throwing.
        val childrenResult = familyRepository.getChildren()
        val contactsResult = contactRepository.getContacts(sort = "name_asc")
        val familyParticipants = childrenResult.getOrNull().orEmpty().map(::mapChildParticipant)
        // These ids let contacts who are also family children be dropped, so each such person is
        // listed once, under family.
        val familyIds = familyParticipants.map { it.userId }.toSet()
        // Example: contacts A (active), B (active and also a child), and C (state "pending") leave
        // only A.
        val externalParticipants = contactsResult.getOrNull().orEmpty()
            .asSequence()
            .filter { it.state == "active" }
            .filterNot { it.userId in familyIds }
            .map(::mapContactParticipant)
            .toList()
        // When both sources fail, the children error's message is preferred, and the contacts
        // error's message is the fallback.
        val serverMessage = when {
            childrenResult.isFailure && contactsResult.isFailure ->
                childrenResult.exceptionOrNull()?.message ?: contactsResult.exceptionOrNull()?.message
            else -> null
        }
        // Only a failure of both sources counts as a load error
        val loadError = if (childrenResult.isFailure && contactsResult.isFailure) {
            CreateGroupError.LoadFailed(serverMessage)
        } else {
            null
        }
        // "none" marks a source that succeeded, so both log lines always carry a class for each
        // source.
        val familyErrorClass = childrenResult.exceptionOrNull()?.javaClass?.simpleName ?: "none"
        val contactErrorClass = contactsResult.exceptionOrNull()?.javaClass?.simpleName ?: "none"
        // Both sources failed logs a warning, both succeeded logs success counts, and exactly one
        // failed logs a partial warning with the counts.
        when {
            loadError != null -> log.w(
                TAG,
                "event=chat_create_group_picker_load_failed family_error=$familyErrorClass " +
                        "contacts_error=$contactErrorClass message=${loadError.serverMessage}",
            )
            childrenResult.isSuccess && contactsResult.isSuccess -> log.iNow(
                TAG,
                "event=chat_create_group_picker_load_success family=${familyParticipants.size} " +
                        "contacts=${externalParticipants.size}",
            )
            else -> log.w(
                TAG,
                "event=chat_create_group_picker_load_partial family=${familyParticipants.size} " +
                        "contacts=${externalParticipants.size} family_error=$familyErrorClass " +
                        "contacts_error=$contactErrorClass",
            )
        }
        // On a partial failure the loaded list is still returned, with a null loadError.
        return CreateGroupLocalParticipants(
            family = familyParticipants,
            contacts = externalParticipants,
            loadError = loadError,
        )
    }

    companion object {
        private const val TAG = "CreateGroupVM"
    }
}

fun mapChildParticipant(child: Child): CreateGroupParticipant =
    CreateGroupParticipant(
        userId = child.id,
        title = child.name.ifBlank { child.email.substringBefore("@") },
        subtitle = child.email,
        role = null,
        source = CreateGroupParticipantSource.FAMILY,
    )

fun mapContactParticipant(contact: ContactSummary): CreateGroupParticipant {
    // A non-blank username gives the handle "@username", and otherwise the handle is the first 8
    // characters of userId.
    val handle = contact.username.takeIf { it.isNotBlank() }
        ?.let { "@${it}" }
        ?: contact.userId.take(8)
    // The subtitle is the handle only when a username exists, and otherwise it is the role with
    // its first letter capitalized, so "teacher" gives "Teacher".
    return CreateGroupParticipant(
        userId = contact.userId,
        title = contact.displayName.ifBlank { handle },
        subtitle = handle.takeIf { contact.username.isNotBlank() }
            ?: contact.role.replaceFirstChar { it.uppercase() },
        source = CreateGroupParticipantSource.CONTACT,
        role = contact.role,
    )
}
