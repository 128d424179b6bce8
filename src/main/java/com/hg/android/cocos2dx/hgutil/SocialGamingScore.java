/*
 * Immutable record of one player's score entry (identifier, display name, score), plus enums that
 * name time scopes and player contexts.
 */
package com.hg.android.cocos2dx.hgutil;

public class SocialGamingScore
{
  public enum Timescope {
    Day,
    Week,
    Month,
    Year,
    Complete
  }
  
  public enum Context {
    Global,
    Friends,
    UserOnly
  }
  
  public SocialGamingScore(String playerIdentifier, String playerName, long score) {
    this.playerIdentifier = playerIdentifier;
    this.playerName = playerName;
    this.score = score;
  }

  public final String playerIdentifier;
  public final String playerName;
  public final long score;
};
