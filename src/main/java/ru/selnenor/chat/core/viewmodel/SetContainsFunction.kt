package ru.selnenor.chat.core.viewmodel

/**
 * Value filter: returns true if the value is contained in the given set.
 */
@Suppress("MatchingDeclarationName")
internal class SetContainsFunction(private val set: HashSet<String>) : Function1<String, Boolean> {
	/**
	 * Used with filterNot, so ids in the set are excluded.
	 */
	override fun invoke(id: String) = id in set
}
