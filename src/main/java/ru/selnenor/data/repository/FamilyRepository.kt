/*
 * Wraps three FamilyApi calls so each HTTP outcome becomes a Kotlin Result instead of a thrown
 * exception or raw Response. Every method follows the same path: it calls the endpoint and returns
 * success on a 2xx status. A non-2xx status becomes a failure whose message carries the status
 * code. Any exception thrown by the call is returned as a failure. The repository keeps no state
 * between calls.
 */
package ru.selnenor.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Response
import ru.selnenor.data.api.ChangePinRequest
import ru.selnenor.data.api.FamilyApi
import ru.selnenor.data.api.GenerateCodeRequest
import ru.selnenor.data.api.GenerateCodeResponse
import ru.selnenor.data.api.GetChildrenResponse
import ru.selnenor.data.model.Child

@Singleton
class FamilyRepository @Inject constructor(
    private val api: FamilyApi
) {
    suspend fun getChildren(): Result<List<Child>> {
        return try {
            val response = api.getChildren()
            // The body must also be non-null, so a 2xx reply with no content, such as a 204,
            // yields a failure reading "Error fetching children: 204".
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!.children)
            } else {
                Result.failure(Exception("Error fetching children: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun generateLinkingCode(pin: String): Result<GenerateCodeResponse> {
        return try {
            val response = api.generateLinkingCode(GenerateCodeRequest(pin))
            // As in getChildren, a successful status with an empty body is treated as an error
            // here.
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(Exception("Error generating code: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun changePinForChild(childId: String, pin: String): Result<Unit> {
        return try {
            val response = api.changePinForChild(ChangePinRequest(childId, pin))
            // Only the status is checked and any body is ignored, so an empty 204 counts as
            // success.
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                Result.failure(Exception("Error changing PIN: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
