/*
 * Enumerates seven testing modes, each giving a string resource for its name and deciding whether
 * a chapter can use it; modes 1, 2 and 5 need chapter audio, the rest are always available.
 */
package com.selrarel.boneup.android.data;

import com.selrarel.boneup.android.ruen.R;

public enum TestingType
{
	TESTING_1
	{
		@Override
		public int getNameResId()
		{
			return R.string.testing_type_1_name;
		}

		@Override
		public boolean isAvailable( Chapter chapter )
		{
			return chapter.hasAudio();
		}
	},
	TESTING_2
	{
		@Override
		public int getNameResId()
		{
			return R.string.testing_type_2_name;
		}

		@Override
		public boolean isAvailable( Chapter chapter )
		{
			return chapter.hasAudio();
		}
	},
	TESTING_3
	{
		@Override
		public int getNameResId()
		{
			return R.string.testing_type_3_name;
		}

		@Override
		public boolean isAvailable( Chapter chapter )
		{
			return true;
		}
	},
	TESTING_4
	{
		@Override
		public int getNameResId()
		{
			return R.string.testing_type_4_name;
		}

		@Override
		public boolean isAvailable( Chapter chapter )
		{
			return true;
		}
	},
	TESTING_5
	{
		@Override
		public int getNameResId()
		{
			return R.string.testing_type_5_name;
		}

		@Override
		public boolean isAvailable( Chapter chapter )
		{
			return chapter.hasAudio();
		}
	},
	TESTING_6
	{
		@Override
		public int getNameResId()
		{
			return R.string.testing_type_6_name;
		}

		@Override
		public boolean isAvailable( Chapter chapter )
		{
			return true;
		}
	},
	TESTING_7
	{
		@Override
		public int getNameResId()
		{
			return R.string.testing_type_7_name;
		}

		@Override
		public boolean isAvailable( Chapter chapter )
		{
			return true;
		}
	};

	/**
	 * Numbers are 1-based and follow declaration order, so fromNumber(3) is TESTING_3 and
	 * getNumber is its inverse; a number outside 1 to 7 throws ArrayIndexOutOfBoundsException, and
	 * reordering the constants changes every number.
	 */
	public static TestingType fromNumber( int number )
	{
		return values()[ number - 1 ];
	}

	public abstract int getNameResId();
	public abstract boolean isAvailable( Chapter chapter );

	public int getNumber()
	{
		return this.ordinal() + 1;
	}
}
