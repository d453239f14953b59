package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Size in pixels of the view an ad is shown in (Util.createViewHolder fills in the defaults).
 */
class AdfurikunViewHolder(var width: Int, var height: Int)
