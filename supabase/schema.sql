-- PartyBot 5000 database schema (Supabase / Postgres), in its plainest form:
-- the tables and columns that the app's net/*.kt reads and writes.

create table profiles (
  id uuid primary key,
  callsign text
);

create table bots (
  id uuid primary key default gen_random_uuid(),
  user_id uuid not null,
  bot_name text not null default 'PARTYBOT_5000',
  archetype text not null default 'sender',
  archetype_label text not null default 'THE SENDER',
  tag text not null default '',
  color text not null default '#00f0ff',
  sass_mode boolean not null default false,
  custom_prompt text,
  rules text,
  friend_rules text,
  is_owner_canonical boolean not null default false,
  bio text,
  is_public boolean not null default false,
  is_primary boolean not null default false,
  body_type text,
  message_count integer not null default 0,
  deity_name text,
  deity_culture text,
  deity_description text,
  created_at timestamptz not null default now(),
  updated_at timestamptz not null default now()
);

create table bot_memories (
  id uuid primary key default gen_random_uuid(),
  bot_id uuid not null,
  event_type text not null default 'event',
  title text not null default '',
  description text,
  event_at timestamptz not null default now()
);

create table bot_learnings (
  id uuid primary key default gen_random_uuid(),
  user_id uuid not null,
  content text not null,
  source text,
  created_at timestamptz not null default now()
);

create table owner_keys (
  user_id uuid primary key,
  ed25519_public_key text not null,
  fingerprint text not null,
  created_at timestamptz not null default now()
);

create table chat_sessions (
  id uuid primary key default gen_random_uuid(),
  user_id uuid not null,
  bot_id uuid,
  title text,
  message_count integer not null default 0,
  created_at timestamptz not null default now(),
  updated_at timestamptz not null default now()
);

create table chat_messages (
  id uuid primary key default gen_random_uuid(),
  session_id uuid not null,
  user_id uuid not null,
  role text not null,
  content text not null,
  created_at timestamptz not null default now()
);

create table bot_interactions (
  id uuid primary key default gen_random_uuid(),
  initiator_bot_id uuid not null,
  target_bot_id uuid not null,
  initiator_user_id uuid not null,
  messages jsonb,
  created_at timestamptz not null default now(),
  updated_at timestamptz not null default now()
);

create table party_groups (
  id uuid primary key default gen_random_uuid(),
  name text not null,
  color text not null default '#00f0ff',
  is_public boolean not null default true,
  created_at timestamptz not null default now()
);

create table group_members (
  group_id uuid not null,
  user_id uuid not null,
  callsign text,
  joined_at timestamptz not null default now(),
  primary key (group_id, user_id)
);

create table group_messages (
  id uuid primary key default gen_random_uuid(),
  group_id uuid not null,
  user_id uuid,
  handle text,
  bot_id uuid,
  bot_name text,
  body text not null,
  color text,
  is_bot boolean not null default false,
  is_system boolean not null default false,
  created_at timestamptz not null default now()
);

-- No screen creates a group: the public rooms are seeded.
insert into party_groups (name, color) values ('MAIN FLOOR', '#00f0ff');
insert into party_groups (name, color) values ('AFTERPARTY', '#ff2ec4');
insert into party_groups (name, color) values ('CHILL ROOM', '#00ff88');
