/*
 * Static lookup table of player names written in several scripts. Three country-grouped arrays and
 * one short array list the keys a caller can offer, and players() lazily builds a map from each
 * key to an array of display forms of that name. The first call fills the shared static map; later
 * calls return that same instance without rebuilding it. Callers take a key from one of the
 * arrays, look it up in the map, and pick the array element for the language they want. Nothing
 * here changes the map after it is built.
 */
package com.galtator.kifu.Util;

import java.util.HashMap;

/**
 * Every member is static and the class holds no per-instance state, so it is used without creating
 * an instance.
 */
public class PlayerName {

    /**
     * Cache filled by players(). It stays null until the first call, so code that reads this field
     * directly before calling the method gets null, not an empty map. It is public and mutable, so
     * anything a caller puts or removes changes what every later players() call returns.
     */
    public static HashMap<String,String[]> players;

    /**
     * Each string is exactly a key passed to players.put in the first block below, so elements can
     * go straight into get. The 26 names match the 26 entries in that block. This array's order,
     * not the map's, gives callers a stable listing order, because HashMap keeps no insertion
     * order.
     */
    public static String[] KorenPlayers = {"Lee Changho","Lee Sedol","Cho Hunhyun",
            "Shin Jin-seo","Hye San-kil",
            "Sin Min-chun","Kim Myeong-hun","Cho Nam-chul",
            "Choi Cheol-han","Cho Hanseung",
            "Cho Sonjin","Choi Myung-hoon",
            "Kim In","Kim Ji-seok",
            "Kang Dong-yun","Park Junghwan",
            "Yoo Chang-hyuk","Seo Bong-soo",
            "Park Yeong-hun","Pak Chi-eun",
            "Na Hyun","Heo Young-ho",
            "Mok Jin-seok","Paek Hongsuk",
            "Park Jungsang","Song Tae-kon"};

    /**
     * The 26 keys match the second block of puts. A key can be shorter than the English form
     * stored at index 1 of its entry. The one-word keys at the top of this list map to entries
     * whose English name carries a prefix, so lookups must use the key, not the display text.
     */
    public static String[] JapanPlayers = {"Dosaku","Jowa","Shusaku",
            "Go Seigen","Hashimoto Utaro","Takagawa Kaku",
            "Kitani Minoru","Sakata Eio","Fujisawa Hideyuki",
            "Rin Kaiho","Otake Hideo","Kato Masao",
            "Takemiya Masaki","Kobayashi Koichi",
            "Cho Chikun","Ishida Yoshio",
            "Iyama Yuta","Cho U","Yamashita Keigo",
            "Yoda Norimoto","O Rissei","Ichiriki Ryo",
            "Shibano Toramaru","Hane Naoki",
            "Takao Shinji","Ryu Shikun"};

    /**
     * The 29 keys match the third block of puts. Keys must match the map key exactly, including
     * capitalisation, because HashMap compares String keys case-sensitively.
     */
    public static String[] ChinaPlayers = {"Huang Longshi","Fan XiPing","Shi XiangXia",
            "Chen Zude","Nie Weiping",
            "Ma Xiaochun","Liu Xiaoguang","Cao Dayuan","Yu Bin","Chang Hao",
            "Gu Li","Kong Jie","Ke Jie",
            "Wang Xinghao",
            "Gu Zihao","Yang Dingxin",
            "Li Qincheng","Ding Haog","Zhou Heyang",
            "Zhou Ruiyang","Shi Yue","Chen Yaoye",
            "Luo Xihe","Rui Naiwei","Tuo Jiaxi",
            "Mi Yuting","Tan Xiao","Lian Xiao",
            "Fan Yunruo"};

    /**
     * Keys for four entries whose arrays hold only four elements instead of five. A caller that
     * reads index 4 of one of these gets ArrayIndexOutOfBoundsException, so the alias column
     * exists only for the country-grouped entries.
     */
    public static String[] AlphaGo = {"AlphaGo1","AlphaGo2","AlphaGo3","AlphaGo4"};

    /**
     * Builds the map on the first call by putting a fixed set of entries, then returns the cached
     * map. The null check is the only thing that decides whether to build.
     */
    public static HashMap<String,String[]> players(){

        // Null means the map has not been built yet. After this block runs the field is non-null,
        // so the puts execute once and later calls go straight to the return.
        if(players == null) {
            players = new HashMap<String, String[]>();

            // Layout of each person entry: index 0 is a simplified Chinese form, sometimes with a
            // second form in parentheses. Index 1 is the English form. Index 2 is a traditional or
            // Japanese character form. Index 3 is usually hangul. Index 4 is one comma-joined
            // string of alternative spellings. Splitting index 4 on "," gives the aliases; spaces
            // inside a name are kept, and there is no space after each comma.
            players.put("Lee Changho", new String[]{"李昌镐", "Lee Changho", "李昌鎬", "이창호", "Lee Chang Ho,Yi Ch'ang-ho,李昌镐,李昌鎬,이창호"});
            players.put("Lee Sedol", new String[]{"李世石", "Lee Sedol", "李世乭", "이세돌", "Lee Sedol,李世石,李世乭,이세돌"});
            players.put("Cho Hunhyun", new String[]{"曹薰铉", "Cho Hunhyun", "曺薫鉉", "조훈현", "Cho Hun-hyeon,Cho Hun Hyun,Cho Hunhyun,曹薰铉,조훈현"});
            players.put("Cho Nam-chul", new String[]{"赵南哲", "Cho Nam-chul", "趙南哲", "조남철", "Cho Nam-ch'eol,Cho Nam Cheol,赵南哲,조남철"});
            players.put("Choi Cheol-han", new String[]{"崔哲瀚", "Choi Cheol-han", "崔哲瀚", "최철한", "Choi Cheol Han,Choi Cheolhan,崔哲瀚,최철한"});
            players.put("Cho Hanseung", new String[]{"赵汉乘", "Cho Hanseung", "趙漢乘", "조한승", "Cho Han Seung,Cho Han-seung,조한승,趙漢乘,赵汉乘"});
            players.put("Cho Sonjin", new String[]{"赵善津", "Cho Sonjin", "趙善津", "조선진", "Cho Shonjin,Cho Sonjin,Cho Seon Jin,赵善津,조선진"});
            players.put("Choi Myung-hoon", new String[]{"崔明勋", "Choi Myung-hoon", "崔明勳", "최명훈", "Choi Myeong Hun,Choi Myeonghun,Choi Myunghoon,崔明勋,崔明薰,최명훈"});
            players.put("Kim In", new String[]{"金寅", "Kim In", "金寅", "김인", "Kim In,金寅,김인"});
            players.put("Kim Ji-seok", new String[]{"金志锡", "Kim Ji-seok", "金志錫", "김지석", "Kim Jiseok,김지석,金志錫,金志锡"});
            players.put("Kang Dong-yun", new String[]{"姜东润", "Kang Dong-yun", "姜東潤", "강동윤", "Kang Dongyun,姜东润,姜東潤,Kang Dong-yun,강동윤"});
            players.put("Park Junghwan", new String[]{"朴廷桓", "Park Junghwan", "朴廷桓", "박정환", "Park Junghwan,Park Jungwhan"});
            players.put("Yoo Chang-hyuk", new String[]{"刘昌赫", "Yoo Chang-hyuk", "劉昌赫", "유창혁", "Yoo Chang Hyuk,Yoo Changhyuk,刘昌赫,유창혁"});
            players.put("Seo Bong-soo", new String[]{"徐奉洙", "Seo Bong-soo", "徐奉洙", "서봉수", "Seo Bong Soo,Seo Bongsoo,徐奉洙,서봉수,Seo Bong-soo"});
            players.put("Park Yeong-hun", new String[]{"朴永训", "Park Yeong-hun", "朴永訓", "박영훈", "Park Yeonghun,朴永训,박영훈,朴永訓"});
            players.put("Pak Chi-eun", new String[]{"朴志恩", "Pak Chi-eun", "朴\u92d5恩", "박지은", "Pak Chi-eun,朴志恩,朴\u92d5恩,박지은"});
            players.put("Na Hyun", new String[]{"罗玄", "Na Hyun", "羅玄", "나현", "Na Hyun,나현,罗玄,羅玄"});
            players.put("Shin Jin-seo", new String[]{"申真谞", "Shin Jin-seo", "申眞ソ", "신진서", "Shin Jinseo,申真谞,Shin Jin-seo,申眞ソ,신진서"});
            players.put("Heo Young-ho", new String[]{"许映皓", "Heo Young-ho", "許映皓", "허영호", "Heo Yeong-ho,Heo Yeongho,Heo Yongho,許映皓,허영호,许映皓"});
            players.put("Mok Jin-seok", new String[]{"睦镇硕", "Mok Jin-seok", "睦鎭碩", "목진석", "Mok Jin Seok,Mok Chin-seok,Mok Jinseok,睦镇硕,睦鎭碩,목진석"});
            players.put("Paek Hongsuk", new String[]{"白洪淅", "Paek Hongsuk", "白洪淅", "백홍석", "Paek Hongsuk,Paek Hongseok,Paek Hong-seok,Paek Heung-su,白洪淅,백홍석"});
            players.put("Park Jungsang", new String[]{"朴正祥", "Park Jungsang", "朴正祥", "박정상", "Park Jungsang,朴正祥,박정상"});
            players.put("Song Tae-kon", new String[]{"宋泰坤", "Song Tae-kon", "宋泰坤", "송태곤", "Song Taekon,Song Tae Kon,Song T'ae-kon,宋泰坤,Song Tae-kon,송태곤"});
            players.put("Hye San-kil", new String[]{"卞相壹","Hye San-kil","卞相壹","변상일","卞相壹,Hye San-kil,변상일"});
            players.put("Sin Min-chun", new String[]{"申旻埈", "Sin Min-chun", "申旻ジュン", "신민준", "申旻埈,申旻ジュン,Sin Min-chun,신민준,Shin Min-jun"});
            players.put("Kim Myeong-hun", new String[]{"金明训", "Kim Myeong-hun", "金明訓", "김명훈", "金明训,Kim Myeong-hun,金明訓,김명훈"});

            // In this block the lookup key can differ from the English name at index 1. Only the
            // first argument to put is used for get, so code holding the index 1 text cannot use
            // it to find the entry.
            players.put("Dosaku", new String[]{"本因坊道策", "Honinbo Dosaku", "本因坊道策", "혼인보 도사쿠", "Honinbo Dosaku,道策,本因坊道策,혼인보 도사쿠"});
            players.put("Jowa", new String[]{"本因坊丈和", "Honinbo Jowa", "本因坊丈和", "혼인보 조와", "Honinbo Jowa,Honinbo Jowa 33y,Kadono Jowa,Kadono Matsunosuke,葛野丈和,本因坊丈和,혼인보 조와"});
            players.put("Shusaku", new String[]{"本因坊秀策", "Honinbo Shusaku", "本因坊秀策", "혼인보 슈사쿠", "Honinbo Shusaku,Kuwahara Shusaku,Yasuda Shusaku,Yasuda Eisai,秀策,本因坊秀策,혼인보 슈사쿠"});
            players.put("Go Seigen", new String[]{"吳清源", "Go Seigen", "呉清源", "오청원", "Go Seigen,吳清源,오청원"});
            players.put("Kitani Minoru", new String[]{"木谷实", "Kitani Minoru", "木谷實", "기타니 미노루", "Kitani Minoru,木谷实,기타니 미노루"});
            players.put("Sakata Eio", new String[]{"坂田荣男", "Sakata Eio", "坂田栄男", "사카타 에이오", "Sakata Eio,坂田荣男,坂田栄男,사카타 에이오"});
            players.put("Fujisawa Hideyuki", new String[]{"藤泽秀行", "Fujisawa Hideyuki", "藤沢秀行", "후지사와 히데유키", "Fujisawa Hideyuki,藤泽秀行,藤沢秀行,후지사와 히데유키"});
            players.put("Rin Kaiho", new String[]{"林海峰", "Rin Kaiho", "林海峰", "린하이펑", "Rin Kaiho,林海峰"});
            players.put("Otake Hideo", new String[]{"大竹英雄", "Otake Hideo", "大竹英雄", "오타케 히데오", "Otake Hideo,大竹英雄,오타케 히데오"});
            players.put("Kato Masao", new String[]{"加藤正夫", "Kato Masao", "加藤正夫", "가토 마사오", "Kato Masao,加藤正夫,가토 마사오"});
            players.put("Takemiya Masaki", new String[]{"武宫正树", "Takemiya Masaki", "武宮正樹", "다케미야 마사키", "Takemiya Masaki,武宫正树,武宮正樹,다케미야 마사키"});
            players.put("Kobayashi Koichi", new String[]{"小林光一", "Kobayashi Koichi", "小林光一", "고바야시 고이치", "Kobayashi Koichi,小林光一,고바야시 고이치"});
            players.put("Cho Chikun", new String[]{"赵治勋", "Cho Chikun", "趙治勲", "조치훈", "Cho Chikun,赵治勋,趙治勲,조치훈"});
            players.put("Iyama Yuta", new String[]{"井山裕太", "Iyama Yuta", "井山裕太", "이야마 유타", "Iyama Yuta,井山裕太,이야마 유타"});
            players.put("Cho U", new String[]{"张栩", "Cho U", "張栩", "장쉬", "Cho U,张栩,張栩,장쉬"});
            players.put("Yamashita Keigo", new String[]{"山下敬吾", "Yamashita Keigo", "山下敬吾", "야마시타 게이고", "Yamashita Keigo,山下敬吾,야마시타 게이고"});
            players.put("Takagawa Kaku", new String[]{"高川格", "Takagawa Kaku", "高川格", "타카가와 카쿠", "Takagawa Kaku,Takagawa Shukaku,高川秀格,高川格,타카가와 카쿠"});
            players.put("Yoda Norimoto", new String[]{"依田纪基", "Yoda Norimoto", "依田紀基", "요다 노리모토", "Yoda Norimoto,依田纪基,요다 노리모토"});
            players.put("Ishida Yoshio", new String[]{"石田芳夫", "Ishida Yoshio", "石田芳夫", "이시다 요시오", "Ishida Yoshio,石田芳夫,이시다 요시오"});
            players.put("O Rissei", new String[]{"王立诚", "O Rissei", "王立誠", "왕리청", "O Rissei,王立诚,왕리청"});
            players.put("Hashimoto Utaro", new String[]{"桥本宇太郎", "Hashimoto Utaro", "橋本宇太郎", "하시모토 우타로", "Hashimoto Utaro,桥本宇太郎,橋本宇太郎,하시모토 우타로"});
            players.put("Hane Naoki", new String[]{"羽根直树", "Hane Naoki", "羽根直樹", "하네 나오키", "Hane Naoki,羽根直树,羽根直樹,하네 나오키"});
            players.put("Takao Shinji", new String[]{"高尾绅路", "Takao Shinji", "高尾紳路", "다카오 신지", "Takao Shinji,高尾绅路,高尾紳路,다카오 신지"});
            players.put("Ryu Shikun", new String[]{"柳時熏", "Ryu Shikun", "柳時熏", "류시훈", "Ryu Shikun,柳時熏,류시훈"});
            players.put("Ichiriki Ryo", new String[]{"一力辽", "Ichiriki Ryo", "一力遼", "이치리키 료", "Ichiriki Ryo,一力辽,一力遼,이치리키 료"});
            players.put("Shibano Toramaru", new String[]{"芝野虎丸", "Shibano Toramaru", "柴野虎丸", "시바노 도라마루", "시바노 도라마루,柴野虎丸,Shibano Toramaru,芝野虎丸"});

            // In several entries of this block, index 3 holds a Chinese form rather than a hangul
            // one. Index 4 may list only Chinese-script forms. Code that shows index 3 as a Korean
            // label gets whatever string sits there.
            players.put("Huang Longshi",new String[]{"黄龙士", "Huang Longshi", "黄龍士", "黄龍士", "黄龙士"});
            players.put("Fan XiPing",new String[]{"范西屏", "Fan XiPing", "范西屏", "范西屏","Fan Xiping,范西屏"});
            players.put("Shi XiangXia",new String[]{"施襄夏(施定庵)", "Shi XiangXia", "施襄夏", "施襄夏","Shi Dingan,施定庵,施襄夏"});
            players.put("Chen Zude",new String[]{"陈祖德", "Chen Zude", "陳祖徳", "陈祖德","Chen Zude,陈祖德,陳祖徳"});
            players.put("Nie Weiping",new String[]{"聂卫平", "Nie Weiping", "聶衛平", "녜웨이핑","Nie Weiping,聂卫平,聶衛平,녜웨이핑"});
            players.put("Ma Xiaochun",new String[]{"马晓春", "Ma Xiaochun", "馬暁春", "마샤오춘","Ma Xiaochun,马晓春,馬暁春,마샤오춘"});
            players.put("Liu Xiaoguang",new String[]{"刘小光", "Liu Xiaoguang", "劉小光", "류샤오광","Liu Xiaoguang,刘小光,류샤오광"});
            players.put("Cao Dayuan",new String[]{"曹大元", "Cao Dayuan", "曹大元", "차오다위안","Cao Dayuan,曹大元,차오다위안"});
            players.put("Yu Bin",new String[]{"俞斌", "Yu Bin", "兪斌", "위빈","Yu Bin,俞斌,兪斌,위빈"});
            players.put("Gu Li",new String[]{"古力", "Gu Li", "古力", "구리","Gu Li,古力,구리"});
            players.put("Chang Hao",new String[]{"常昊", "Chang Hao", "常昊", "창하오","Chang Hao,常昊,창하오"});
            players.put("Ke Jie",new String[]{"柯洁", "Ke Jie", "柯潔", "커제","Ke Jie,柯洁,커제,柯潔"});
            players.put("Wang Xinghao",new String[]{"王星昊", "Wang Xinghao", "王星昊", "왕싱하오","Wang Xinghao,王星昊,왕싱하오"});
            players.put("Gu Zihao",new String[]{"辜梓豪", "Gu Zihao", "辜梓豪", "구자하오","Gu Zihao,辜梓豪,구자하오"});
            players.put("Yang Dingxin",new String[]{"杨鼎新", "Yang Dingxin", "杨鼎新", "양딩신","Yang Dingxin,杨鼎新,양딩신"});
            players.put("Li Qincheng",new String[]{"李钦诚", "Li Qincheng", "李欽誠", "리친청","Li Qincheng,李钦诚,李欽誠,리친청"});
            players.put("Ding Haog",new String[]{"丁浩", "Ding Haog", "丁浩", "딩하오","Ding Haog,丁浩,딩하오"});
            players.put("Kong Jie",new String[]{"孔杰", "Kong Jie", "孔傑", "쿵제","Kong Jie,孔杰,孔傑,쿵제"});
            players.put("Zhou Heyang",new String[]{"周鹤洋", "Zhou Heyang", "周鶴洋", "저우허양","Zhou Heyang,周鹤洋,周鶴洋,저우허양"});
            players.put("Zhou Ruiyang",new String[]{"周睿羊", "Zhou Ruiyang", "周睿羊", "저우루이양","Zhou Ruiyang,저우루이양"});
            // Index 4 here repeats one spelling. Splitting it on "," gives five items with one
            // duplicate, so a caller that needs unique aliases must remove duplicates itself.
            players.put("Shi Yue",new String[]{"时越","Shi Yue","時越","스웨","Shi Yue,时越,時越,Shi Yue,스웨"});
            players.put("Chen Yaoye",new String[]{"陈耀烨", "Chen Yaoye", "陳耀燁", "천야오예","陈耀烨,Chen Yaoye,陳耀燁,천야오예"});
            players.put("Luo Xihe",new String[]{"罗洗河", "Luo Xihe", "羅洗河", "뤄시허","Luo Xihe,罗洗河,羅洗河,뤄시허"});
            players.put("Rui Naiwei",new String[]{"芮迺伟(芮乃伟)", "Rui Naiwei", "芮迺偉", "루이나이웨이","Rui Naiwei,芮乃伟,芮迺偉,루이나이웨이"});
            players.put("Tuo Jiaxi",new String[]{"柁嘉熹", "Tuo Jiaxi", "柁嘉熹", "퉈자시","Tuo Jiaxi,柁嘉熹,퉈자시"});
            players.put("Mi Yuting",new String[]{"芈昱廷", "Mi Yuting", "芈昱廷", "미위팅","Mi Yuting,芈昱廷,미위팅"});
            players.put("Tan Xiao",new String[]{"檀啸", "Tan Xiao", "檀嘯", "탄샤오","Tan Xiao,檀啸,탄샤오"});
            players.put("Lian Xiao",new String[]{"连笑", "Lian Xiao", "連笑", "롄샤오","Lian Xiao,連笑,连笑"});
            // The key is "Fan Yunruo" but index 1 reads "Fan YunRuo". The key must be used as
            // written, because get with the index 1 spelling returns null.
            players.put("Fan Yunruo",new String[]{"范蘊若", "Fan YunRuo", "范蘊若", "판윈뤄","Fan Yunruo,Fan Yuoruo,范蘊若,판윈뤄"});

            // These four entries describe matchups rather than a single person. Indices 0 to 3
            // follow the same language order as the person entries, and there is no alias string
            // at index 4.
            players.put("AlphaGo1", new String[]{"AlphaGo vs 李世石","AlphaGo vs. Lee Sedol","AlphaGo vs 李世乭","AlphaGo vs 이세돌"});
            players.put("AlphaGo2", new String[]{"AlphaGo vs 专业棋手","AlphaGo vs professionals online","AlphaGo vs professionals online","AlphaGo vs professionals online"});
            players.put("AlphaGo3", new String[]{"AlphaGo vs 柯洁","AlphaGo vs. Ke Jie","AlphaGo vs 柯潔","AlphaGo vs 커제"});
            // Java allows the trailing comma inside the array initializer and adds no element for
            // it, so this array has length 4, like the three above it.
            players.put("AlphaGo4", new String[]{"AlphaGo vs AlphaGo","AlphaGo vs. AlphaGo","AlphaGo vs. AlphaGo","AlphaGo vs. AlphaGo",});
        }

            // Returns the shared instance itself, not a copy. All 85 keys (26 + 26 + 29 + 4) are
            // distinct, so no put above overwrites another, and the map has 85 entries after the
            // first call.
            return players;
    }
}
