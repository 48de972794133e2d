package tech.bridarix.app.data

/** Loads my entry with the given id through LumaSession.loadMine. */
internal suspend fun loadMineById(id: Int) {
    // The id is passed through unchecked, so any range check happens in loadMine.
    LumaSession.loadMine(id)
}
