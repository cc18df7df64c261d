/*
 * Turns a server status code and its message text into the text shown to the user. The single
 * static method switches on the exact message string. Each recognised message picks a string
 * resource id and passes it, with a Russian string, to AppLanguage.text. Anything else goes to
 * AppLanguage.format with a generic resource that embeds the numeric code. The class holds no
 * state of its own, so the order of calls does not matter here.
 */
package app.talterel.android;

/**
 * Maps known server messages to text in the current interface language.
 * Unknown messages fall back to a generic text that includes the status code.
 */
final class ServerMessages {
    /**
     * The switch compares the whole string by equality, so matches are exact. A message that
     * differs by letter case, punctuation or a trailing space falls to the default arm. A null
     * serverMessage makes the switch throw NullPointerException before any arm runs. Only the
     * default arm reads code, so known messages give the same result whatever status accompanied
     * them.
     */
    static String message(int code, String serverMessage){return switch(serverMessage){
        // In most arms the received serverMessage is passed as the second argument, and there it
        // is always identical to the case label.
        case "Facebook: фото до 4 МБ."-> AppLanguage.text(R.string.server_message_0,serverMessage);
        case "Instagram: JPEG до 8 МБ с пропорциями от 4:5 до 1.91:1."-> AppLanguage.text(R.string.server_message_1,serverMessage);
        case "Meta не вернула корректный идентификатор."-> AppLanguage.text(R.string.server_message_2,serverMessage);
        case "Threads: фото до 8 МБ."-> AppLanguage.text(R.string.server_message_5,serverMessage);
        // Some arms pass a fixed string that differs from their case label, using file wording in
        // place of video wording. The second argument here is therefore not the server's text as
        // received.
        case "Аккаунт изменился. Откройте видео заново."->
                AppLanguage.text(R.string.server_message_6,"Аккаунт изменился. Откройте файла заново.");
        case "Аккаунт не подключён."-> AppLanguage.text(R.string.server_message_7,serverMessage);
        case "Видео ещё не загружено или недоступно этому аккаунту."->
                AppLanguage.text(R.string.server_message_12,"Файл ещё не загружено или недоступно этому аккаунту.");
        case "Видео ещё не загружено полностью."->
                AppLanguage.text(R.string.server_message_13,"Файл ещё не загружено полностью.");
        case "Видео не найдено."->
                AppLanguage.text(R.string.server_message_14,"Файл не найдено.");
        // Two labels share this arm, so the video and the file wording of the unavailable message
        // both resolve to server_message_15 with the same fixed second argument.
        case "Видео недоступно."
                ,"Файл недоступен."->
                AppLanguage.text(R.string.server_message_15,"Файл недоступно.");
        case "Войдите в аккаунт."-> AppLanguage.text(R.string.server_message_16,serverMessage);
        case "Вход через Google ещё не настроен."-> AppLanguage.text(R.string.server_message_18,serverMessage);
        case "Выберите MP4 до 500 МБ или JPEG/PNG до 20 МБ с соответствующим расширением."-> AppLanguage.text(R.string.server_message_20,serverMessage);
        case "Выберите время от 30 секунд до 30 дней вперёд."-> AppLanguage.text(R.string.server_message_22,serverMessage);
        case "Выберите один из аккаунтов, разрешённых при входе через Meta."-> AppLanguage.text(R.string.server_message_23,serverMessage);
        case "Для фотопоста отдельная обложка не нужна."-> AppLanguage.text(R.string.server_message_25,serverMessage);
        case "Для этой площадки отправка отдельной обложки пока не поддерживается. Уберите её перед отправкой."-> AppLanguage.text(R.string.server_message_26,serverMessage);
        case "Дождитесь завершения загрузки."-> AppLanguage.text(R.string.server_message_27,serverMessage);
        case "Доступ соцсети истечёт до публикации. Подключите аккаунт заново или выберите более раннюю дату."-> AppLanguage.text(R.string.server_message_28,serverMessage);
        case "Загрузка занята."-> AppLanguage.text(R.string.server_message_31,serverMessage);
        case "Запрос входа истёк. Повторите вход через Google."-> AppLanguage.text(R.string.server_message_33,serverMessage);
        case "Запрос истёк или уже использован. Начните подключение заново."-> AppLanguage.text(R.string.server_message_34,serverMessage);
        case "Запрос истёк или уже подтверждён. Обновите список аккаунтов."-> AppLanguage.text(R.string.server_message_35,serverMessage);
        // Both expired-connection messages lead to server_message_36. The second argument is fixed
        // to the first label's text, so the longer label's wording is never passed on.
        case "Запрос истёк. Начните подключение снова."
                ,"Запрос подключения истёк. Вернитесь в Talterel и начните заново."->
                AppLanguage.text(R.string.server_message_36,"Запрос истёк. Начните подключение снова.");
        case "Запрос слишком большой."-> AppLanguage.text(R.string.server_message_38,serverMessage);
        case "Запрос уже принят с другими настройками. Проверьте его статус."-> AppLanguage.text(R.string.server_message_39,serverMessage);
        case "Изображение повреждено или загружено не полностью."-> AppLanguage.text(R.string.server_message_40,serverMessage);
        // Only the word for the stored uploads changes in the second argument. The resource id
        // still belongs to the matched label.
        case "Лимит медиахранилища исчерпан. Уже загруженные видео сохранены."->
                AppLanguage.text(R.string.server_message_44,"Лимит медиахранилища исчерпан. Уже загруженные файла сохранены.");
        case "Лимит отмен исчерпан."-> AppLanguage.text(R.string.server_message_45,serverMessage);
        case "Лимит тестовой очереди исчерпан."-> AppLanguage.text(R.string.server_message_46,serverMessage);
        case "Лимит тестовых отмен исчерпан."-> AppLanguage.text(R.string.server_message_47,serverMessage);
        case "Лимит тестовых публикаций исчерпан."-> AppLanguage.text(R.string.server_message_48,serverMessage);
        case "Настройка этой соцсети ещё не завершена на сервере."-> AppLanguage.text(R.string.server_message_50,serverMessage);
        // The same video-to-file substitution applies here, to the chunk-confirmation message. Any
        // new video-related case would need its own decision on which string to pass.
        case "Не все части видео подтверждены."->
                AppLanguage.text(R.string.server_message_51,"Не все части файла подтверждены.");
        case "Не найдено."-> AppLanguage.text(R.string.server_message_52,serverMessage);
        case "Не удалось выполнить операцию. Попробуйте позже."-> AppLanguage.text(R.string.server_message_53,serverMessage);
        case "Не удалось подтвердить аккаунт Google. Повторите вход."-> AppLanguage.text(R.string.server_message_54,serverMessage);
        case "Не удалось прочитать JPEG/PNG. Максимум 40 мегапикселей."-> AppLanguage.text(R.string.server_message_55,serverMessage);
        case "Неверный размер или смещение части видео."->
                AppLanguage.text(R.string.server_message_57,"Неверный размер или смещение части файла.");
        case "Обложка должна быть JPEG до 1 МБ."-> AppLanguage.text(R.string.server_message_58,serverMessage);
        case "Обновите Talterel до последней версии, установив APK поверх приложения. Ваши черновики сохранятся."-> AppLanguage.text(R.string.server_message_59,serverMessage);
        case "Отправка уже началась или завершена. Отмена не подтверждена: проверьте статус и соцсеть."-> AppLanguage.text(R.string.server_message_62,serverMessage);
        case "Отправка этой соцсети пока не включена на сервере."-> AppLanguage.text(R.string.server_message_63,serverMessage);
        case "Передайте часть видео в двоичном виде."->
                AppLanguage.text(R.string.server_message_66,"Передайте часть файла в двоичном виде.");
        case "Подключение YouTube пока не настроено на сервере."-> AppLanguage.text(R.string.server_message_67,serverMessage);
        case "Подключение занято. Повторите позже."-> AppLanguage.text(R.string.server_message_68,serverMessage);
        case "Подключение изменилось. Обновите экран."-> AppLanguage.text(R.string.server_message_69,serverMessage);
        case "Подключение соцсети изменилось или истекло. Проверьте аккаунт."-> AppLanguage.text(R.string.server_message_71,serverMessage);
        case "Подключите выбранную соцсеть в настройках."-> AppLanguage.text(R.string.server_message_72,serverMessage);
        case "Позиция загрузки изменилась. Повторите с подтверждённой части."-> AppLanguage.text(R.string.server_message_74,serverMessage);
        case "Попробуйте войти чуть позже."-> AppLanguage.text(R.string.server_message_75,serverMessage);
        case "Проверьте поля запроса."-> AppLanguage.text(R.string.server_message_76,serverMessage);
        case "Публикация не найдена."-> AppLanguage.text(R.string.server_message_77,serverMessage);
        case "Размеры фото не подтверждены."-> AppLanguage.text(R.string.server_message_78,serverMessage);
        case "Разрешение истекло. Подключите аккаунт заново."-> AppLanguage.text(R.string.server_message_79,serverMessage);
        case "Сейчас вход открыт только участникам личного теста Talterel."-> AppLanguage.text(R.string.server_message_80,serverMessage);
        case "Сервер занят загрузками. Повторите чуть позже."-> AppLanguage.text(R.string.server_message_81,serverMessage);
        case "Сервер занят просмотром видео. Повторите позже."->
                AppLanguage.text(R.string.server_message_82,"Сервер занят просмотром файла. Повторите позже.");
        case "Сервер занят. Повторите позже."-> AppLanguage.text(R.string.server_message_83,serverMessage);
        // Three session messages collapse into server_message_85 and one fixed string, including
        // the one saying the session was not found. The caller cannot tell them apart from the
        // returned text.
        case "Сессия закончилась. Войдите снова."
             ,"Сессия завершена. Войдите снова."
             ,"Сессия не найдена."->
                AppLanguage.text(R.string.server_message_85,"Сессия закончилась. Войдите снова.");
        case "Слишком много попыток. Повторите позже."-> AppLanguage.text(R.string.server_message_87,serverMessage);
        case "Текст Threads превышает 500 символов с учётом эмодзи."-> AppLanguage.text(R.string.server_message_89,serverMessage);
        case "Файл не является поддерживаемым MP4. Выберите настоящее видео MP4."-> AppLanguage.text(R.string.server_message_91,serverMessage);
        case "Формат вложения изменился. Подготовьте запрос заново."-> AppLanguage.text(R.string.server_message_93,serverMessage);
        case "Эта загрузка относится к другому файлу."-> AppLanguage.text(R.string.server_message_96,serverMessage);
        case "Эта часть отличается от сохранённой. Выберите исходный файл."-> AppLanguage.text(R.string.server_message_97,serverMessage);
        case "Этот адрес уже используется в Talterel. Войдите прежним способом; автоматическое объединение аккаунтов отключено."-> AppLanguage.text(R.string.server_message_98,serverMessage);
        case "Этот запрос отменён. Создайте новый после проверки статуса."-> AppLanguage.text(R.string.server_message_99,serverMessage);
        case "Этот пост уже отправлен на сервер. Проверьте статус перед повтором."-> AppLanguage.text(R.string.server_message_100,serverMessage);
        // Every unmatched message ends here, including an empty string. The server's own text is
        // not passed on, only the code. If the pattern is filled the usual Formatter way, %1$d
        // prints code as a decimal integer. For example, code 503 gives "код 503" and code -1
        // gives "код -1".
        default->AppLanguage.format(R.string.server_unknown,
                "Не удалось выполнить действие (код %1$d). Проверьте подключение и статус публикации.",code);
    };}
    /**
     * The private constructor stops the class from being instantiated. Together with final, it
     * leaves the static method as the only way in.
     */
    private ServerMessages(){}
}
