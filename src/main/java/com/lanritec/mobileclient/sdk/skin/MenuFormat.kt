/*
 * Builds one Style per State from the "primary level" section of a menu map. findSection picks
 * that section, then findStateSection picks the state's entry; a missing or non-map entry at
 * either step gives an all-null Style.
 */
package com.lanritec.mobileclient.sdk.skin

class MenuFormat(menuMap: Map<String, Any>) {
  data class Key(val name: String) {
    companion object {
      val bottomNavigation = Key("mobile bottom navigation")
    }
  }

  val styles: Map<State, Style> =
    mapOf(
      State.Active to
        Style.fromMap(findStateSection(findSection(menuMap, "primary level"), State.Active)),
      State.Inactive to
        Style.fromMap(findStateSection(findSection(menuMap, "primary level"), State.Inactive)),
    )

  enum class State {
    Active,
    Inactive,
  }

  private fun findSection(map: Map<String, Any>, section: String): Map<String, Any> {
    return (map[section] as? Map<String, Any>) ?: emptyMap()
  }

  private fun findStateSection(map: Map<String, Any>, state: State): Map<String, Any> {
    // State.Active looks up "active".
    val key = state.name.lowercase()
    return (map[key] as? Map<String, Any>) ?: emptyMap()
  }
}
