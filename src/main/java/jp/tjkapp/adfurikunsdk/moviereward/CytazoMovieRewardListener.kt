/*
 * Rewarded listener: only the shared full-screen events, typed for MovieRewardData.
 */
package jp.tjkapp.adfurikunsdk.moviereward

interface CytazoMovieRewardListener : CytazoFullScreenAdListener<MovieRewardData>
