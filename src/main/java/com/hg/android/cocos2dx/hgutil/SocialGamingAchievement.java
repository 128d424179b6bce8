package com.hg.android.cocos2dx.hgutil;

/**
 * Achievement entry. Progress and the unlocked flag change as the backend submits progress, so
 * only the identifier and the total are final.
 */
public class SocialGamingAchievement
{
  public SocialGamingAchievement(String achievementIdentifier, int currentProgress, int totalProgress, boolean isUnlocked) {
    this.achievementIdentifier = achievementIdentifier;
    this.currentProgress = currentProgress;
    this.totalProgress = totalProgress;
    this.isUnlocked = isUnlocked;
  }

  public final String achievementIdentifier;
  public int currentProgress;
  public final int totalProgress;
  public boolean isUnlocked;
};
