/*
 * Holds a quest and its one milestone; snapshot copies both by writing them to a parcel and
 * reading them back through CREATOR, in the order that writeToParcel uses.
 */
package com.google.android.gms.games.quest;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the games services' quest (a game's server, not rebuilt), which the quest screens
 * carry as a parcelable extra ("quest").
 */
public class QuestEntity implements Quest, Parcelable {

	final String mQuestId;
	final String mName;
	final String mDescription;
	final Milestone mMilestone;
	final long mStartTimestamp;
	final long mEndTimestamp;
	int mState = 2;

	QuestEntity(String questId, String name, String description, Milestone milestone, long startTimestamp, long endTimestamp) {
		mQuestId = questId;
		mName = name;
		mDescription = description;
		mMilestone = milestone;
		mStartTimestamp = startTimestamp;
		mEndTimestamp = endTimestamp;
	}

	public String getQuestId() {
		return mQuestId;
	}

	public String getName() {
		return mName;
	}

	public String getDescription() {
		return mDescription;
	}

	public Milestone getCurrentMilestone() {
		return mMilestone;
	}

	/**
	 * The games services' QuestEntity gives the quest's icon URL here, not null.
	 */
	public String getIconImageUrl() {
		return null;
	}

	public String getBannerImageUrl() {
		return null;
	}

	public long getStartTimestamp() {
		return mStartTimestamp;
	}

	public long getEndTimestamp() {
		return mEndTimestamp;
	}

	public int getState() {
		return mState;
	}

	/** A copy as it is now, as answers carry it. */
	QuestEntity snapshot() {
		Parcel parcel = Parcel.obtain();
		writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		QuestEntity copy = CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mMilestone.mMilestoneId);
		out.writeString(mMilestone.mEventId);
		out.writeLong(mMilestone.mTargetProgress);
		out.writeLong(mMilestone.mCurrentProgress);
		out.writeInt(mMilestone.mState);
		out.writeString(mQuestId);
		out.writeString(mName);
		out.writeString(mDescription);
		out.writeLong(mStartTimestamp);
		out.writeLong(mEndTimestamp);
		out.writeInt(mState);
	}

	public static final Parcelable.Creator<QuestEntity> CREATOR = new Parcelable.Creator<QuestEntity>() {
		public QuestEntity createFromParcel(Parcel in) {
			Milestone milestone = new Milestone(in.readString(), in.readString(), in.readLong());
			milestone.mCurrentProgress = in.readLong();
			milestone.mState = in.readInt();
			QuestEntity quest = new QuestEntity(in.readString(), in.readString(), in.readString(), milestone, in.readLong(), in.readLong());
			quest.mState = in.readInt();
			return quest;
		}

		public QuestEntity[] newArray(int size) {
			return new QuestEntity[size];
		}
	};
}
