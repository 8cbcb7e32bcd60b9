/*
 * Fills placeholder tokens in a message template with names for pet, item, takara and background
 * ids. format turns each id into text, using a name array when one has been assigned and the
 * decimal id otherwise, and then substitutes the tokens. The name arrays are public and unset
 * after construction, so callers assign them before format can yield names instead of numbers.
 */
package jp.co.cymevan.spoonpetatsume;

public final class MessageFormatter {

   // 通常のメッセージリスト
   final String[] messages = new String[] {
         "【%drawn】在玩耍%r【%item】时%r如果与之相遇%r那么今天也许会遇到幸运的事哦！",
         "把【%takara】戴在身上的%r【%drawn】在散步的话%r今天就会是快乐的一天！",
         "今天推荐的服装搭配是%r【%takara】！%r让大家都变得时尚起来吧！",
         "今天要不要换一下样式%r来改变一下心情呢？%r【%bg】%r很不错哦！",
         "在【%bg】上设置%r【%item】的话%r【%drawn】会%r带来幸运哦？",
   };

   // 幸運時のメッセージリスト
   final String[] luckyMessages = new String[] {
         "太棒了！中大奖了！%r今天的幸运宠物【%lucky】%r也许会帮你实现愿望哦！",
         "好厉害！中大奖了！%r遇见今天的幸运宠物【%lucky】%r的话，这一天都会很棒的！",
   };

   public String[] petNames;
   public String[] itemNames;
   public String[] takaraNames;
   public String[] bgNames;

   int petIndex;
   int luckyIndex;
   int itemIndex;
   int bgIndex;
   int takaraIndex;
   int drawnIndex;

   public MessageFormatter() {
   }

   public final String format(GameUtils game, String message, int petId, int itemId, int takaraId, int bgId, int luckyId, int drawnId) {
      // 文字列と置き換え対象を取得する
      String pet = String.valueOf(petId);
      String lucky = String.valueOf(luckyId);
      String drawn = String.valueOf(drawnId);

      // When petNames is set, all three pet ids index it directly, so each must be within its
      // bounds. A null entry falls back to the id text below, e.g. petId 3 with petNames[3] null
      // gives "3".
      if (this.petNames != null) {
         pet = this.petNames[petId];
         lucky = this.petNames[luckyId];
         drawn = this.petNames[drawnId];
      }

      if (pet == null) {
         pet = Integer.toString(petId);
      }

      if (lucky == null) {
         lucky = Integer.toString(luckyId);
      }

      if (drawn == null) {
         drawn = Integer.toString(drawnId);
      }

      String item = String.valueOf(itemId);
      if (this.itemNames != null)
         item = this.itemNames[itemId];

      String takara = String.valueOf(takaraId);
      // Only the presence of takaraNames is checked here; the name itself comes from
      // game.getTakaraName.
      if (this.takaraNames != null)
         takara = game.getTakaraName(takaraId, false);

      String bg = String.valueOf(bgId);
      if (this.bgNames != null)
         bg = this.bgNames[bgId];

      // 置換処理
      return message.replace("%pet", pet)
          .replace("%drawn", drawn)
          .replace("%lucky", lucky)
          .replace("%item", item)
          .replace("%takara", takara)
          .replace("%bg", bg);
   }
}
